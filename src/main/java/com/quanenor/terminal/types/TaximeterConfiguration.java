/*
 * Holds a taximeter setup string alongside an enum of four setup kinds; toString prints the string
 * in single quotes.
 */
package com.quanenor.terminal.types;

public class TaximeterConfiguration {
    public String taximeterSetup;

    public enum TaximeterSetupType {
        UNKNOWN, IMPULSE, WEB_DT_V1, WEB_IMPULSE_V2
    }

    public TaximeterConfiguration() {
    }

    public TaximeterConfiguration(String taximeterSetup) {
        this.taximeterSetup = taximeterSetup;
    }

    @Override
    public String toString() {
        return "TaximeterConfiguration{" +
                "taximeterSetup='" + taximeterSetup + '\'' +
                '}';
    }
}
