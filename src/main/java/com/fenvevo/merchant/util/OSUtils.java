package com.fenvevo.merchant.util;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class OSUtils {

    /**
     * Called once when CoreState starts. The supported Android versions need no OS-specific set-up, so there is
     * nothing to do.
     */
    public static void initialize() {
    }

    /**
     * A null bundle gives an empty map.
     */
    public static Map<String, Object> convertBundleToMap(Bundle bundle) {
        Map<String, Object> map = new HashMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                map.put(key, bundle.get(key));
            }
        }
        return map;
    }
}
