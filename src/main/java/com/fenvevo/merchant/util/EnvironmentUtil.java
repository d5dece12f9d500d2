package com.fenvevo.merchant.util;

import com.fenvevo.merchant.CoreState;

/**
 * The back end's environments. Only production exists (CoreState keeps the environment fixed to it).
 */
public class EnvironmentUtil {

    public static final String PRODUCTION = "production";

    public static final String PRODUCTION_API_URL = "https://api.example/";
    public static final String PRODUCTION_EMV_URL = "https://emv.example/";
    public static final String PRODUCTION_DASHBOARD_URL = "https://dashboard.example/";

    /**
     * Throws for any name other than "production".
     */
    public static CoreState.Environment getEnvironment(String name) {
        if (PRODUCTION.equals(name)) {
            return new CoreState.Environment(PRODUCTION, PRODUCTION_API_URL, PRODUCTION_EMV_URL, PRODUCTION_DASHBOARD_URL);
        }
        throw new IllegalArgumentException("Unknown environment: " + name);
    }
}
