/*
 * Static push registration helpers: isEnabled always returns false, and bindMerchant and
 * unbindMerchant have empty bodies, so calling them changes nothing.
 */
package com.fenvevo.merchant.push;

public class PushHelper {

    // TODO: Implement this helper.
    public static boolean isEnabled() {
        return false;
    }

    public static void bindMerchant(String merchantCode) {
    }

    public static void unbindMerchant() {
    }
}
