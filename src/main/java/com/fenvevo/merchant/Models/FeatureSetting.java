package com.fenvevo.merchant.Models;

/**
 * A feature of the merchant's account as the back end sets it: whether it is on, and whether the
 * merchant may change that.
 */
public class FeatureSetting {

    /**
     * A feature that is off and cannot be changed, for settings the back end does not send.
     */
    public static final FeatureSetting UNAVAILABLE = new FeatureSetting();

    boolean enabled;
    boolean changeAllowed;

    public boolean isChangeAllowed() {
        return changeAllowed;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
