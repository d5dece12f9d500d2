/*
 * Pairs a preference key with its type; the no-argument constructor leaves both null.
 */
package com.quanenor.terminal.types;

public class PreferenceSetting {
    public String key = null;
    public MyPreferenceType type = null;

    public PreferenceSetting() {
    }

    public PreferenceSetting(String key, MyPreferenceType type) {
        this.key = key;
        this.type = type;
    }


}
