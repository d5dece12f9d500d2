/*
 * Holds speed negotiation settings as two keyed maps: devices maps a string key to a list of
 * Filter entries, and configurations maps a string key to a Configuration of rx/tx start and
 * target values plus a voice recognition flag. Each Filter carries a config string and optional
 * inclusive API-level bounds, checked through matchesGe and matchesLe. The classes only store and
 * print values, so any lookup from a filter's config into configurations, and any combining of the
 * two bound checks, is left to callers.
 */
package com.fenvevo.merchant.Models;

import java.util.List;
import java.util.Map;

public class SpeedNegotiationConfigurations {

    /**
     * Every field is boxed, so each may be null when it was never set, and the getters hand that
     * null straight back to the caller.
     */
    public static class Configuration {
        String description;
        Integer rxStart;
        Integer rxTarget;
        Integer txStart;
        Integer txTarget;
        Boolean useVoiceRec;

        public String getDescription() {
            return description;
        }

        public Integer getRxStart() {
            return rxStart;
        }

        public Integer getRxTarget() {
            return rxTarget;
        }

        public Integer getTxStart() {
            return txStart;
        }

        public Integer getTxTarget() {
            return txTarget;
        }

        public Boolean getUseVoiceRec() {
            return useVoiceRec;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setRxStart(Integer rxStart) {
            this.rxStart = rxStart;
        }

        public void setRxTarget(Integer rxTarget) {
            this.rxTarget = rxTarget;
        }

        public void setTxStart(Integer txStart) {
            this.txStart = txStart;
        }

        public void setTxTarget(Integer txTarget) {
            this.txTarget = txTarget;
        }

        public void setUseVoiceRec(Boolean useVoiceRec) {
            this.useVoiceRec = useVoiceRec;
        }

        @Override
        public String toString() {
            return "Configuration{" +
                    "description='" + description + '\'' +
                    ", rxStart=" + rxStart +
                    ", txStart=" + txStart +
                    ", rxTarget=" + rxTarget +
                    ", txTarget=" + txTarget +
                    ", useVoiceRec=" + useVoiceRec +
                    '}';
        }
    }

    /**
     * An optional API-level window: a null bound places no limit on that side.
     */
    public static class Filter {
        String config;
        Integer apiLevelLe;
        Integer apiLevelGe;

        public Integer getApiLevelGe() {
            return apiLevelGe;
        }

        public Integer getApiLevelLe() {
            return apiLevelLe;
        }

        public String getConfig() {
            return config;
        }

        /**
         * Inclusive lower bound. With apiLevelGe 21, levels 21 and 30 match and 19 does not; with
         * a null bound, every level matches.
         */
        public boolean matchesGe(final int level) {
            if (apiLevelGe == null) {
                return true;
            } else {
                return level >= apiLevelGe;
            }
        }

        /**
         * Inclusive upper bound, checked on its own. A level fits the whole window only when
         * matchesGe and matchesLe both return true; for example, bounds 21..28 accept 24 but
         * reject 29.
         */
        public boolean matchesLe(final int level) {
            if (apiLevelLe == null) {
                return true;
            } else {
                return level <= apiLevelLe;
            }
        }

        public void setApiLevelGe(Integer apiLevelGe) {
            this.apiLevelGe = apiLevelGe;
        }

        public void setApiLevelLe(Integer apiLevelLe) {
            this.apiLevelLe = apiLevelLe;
        }

        public void setConfig(String config) {
            this.config = config;
        }

        @Override
        public String toString() {
            return "Filter{" +
                    "config='" + config + '\'' +
                    ", apiLevelLe=" + apiLevelLe +
                    ", apiLevelGe=" + apiLevelGe +
                    '}';
        }
    }

    /**
     * Each string key holds a list of filters, kept in the order stored; getDevices returns this
     * same map object, so changes made through it affect this instance.
     */
    Map<String, List<Filter>> devices;
    Map<String, Configuration> configurations;

    public Map<String, Configuration> getConfigurations() {
        return configurations;
    }

    public Map<String, List<Filter>> getDevices() {
        return devices;
    }

    public void setConfigurations(Map<String, Configuration> configurations) {
        this.configurations = configurations;
    }

    public void setDevices(Map<String, List<Filter>> devices) {
        this.devices = devices;
    }

    @Override
    public String toString() {
        return "SpeedNegotiationConfigurations{" +
                "devices=" + devices +
                ", configurations=" + configurations +
                '}';
    }
}
