package com.fenvevo.merchant.util;

import android.preference.PreferenceManager;

import com.fenvevo.merchant.CoreState;

/**
 * The back end's environments. Only production exists (CoreState keeps the environment fixed to it);
 * its host comes from the app's setting "pref_key_card_reader_host" (scheme, host, optional port, no
 * trailing slash), which serves the API at "/", the transaction gateway at "/txgw/" and the dashboard
 * at "/dashboard/".
 */
public class EnvironmentUtil {

    public static final String PRODUCTION = "production";

    public static final String PREF_KEY_HOST = "pref_key_card_reader_host";
    public static final String DEFAULT_HOST = "https://api.example";

    /**
     * Throws for any name other than "production". Reads the setting through CoreState's context.
     */
    public static CoreState.Environment getEnvironment(String name) {
        if (PRODUCTION.equals(name)) {
            final String host = PreferenceManager.getDefaultSharedPreferences(CoreState.Instance().getContext())
                    .getString(PREF_KEY_HOST, DEFAULT_HOST);
            return new CoreState.Environment(PRODUCTION, host + "/", host + "/txgw/", host + "/dashboard/");
        }
        throw new IllegalArgumentException("Unknown environment: " + name);
    }
}
