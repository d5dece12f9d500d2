/*
 * Stand-in for the card-reader vendor SDK's login and checkout screens (the real SDK, its card reader and its
 * back end cannot be had here). Opened by SumUpAPI with startActivityForResult; it shows nothing and finishes
 * at once, the result code being what SumUpHelper.getResultMessage and the app's onActivityResult read:
 *   login:    1 (successful) when the app's SumUp login, password and affiliate key are all set, else 4 (invalid param);
 *   checkout: 2 (transaction failed, i.e. declined), unless a test has called setCheckoutPaid(true): then 1.
 * Needs a manifest entry (no UI, e.g. theme @android:style/Theme.NoDisplay).
 */
package com.fenvevo.merchant.api;

import android.app.Activity;
import android.os.Bundle;

import com.quanenor.terminal.util.AppPreferences;

public class SumUpStandInActivity extends Activity {

    static final String EXTRA_CHECKOUT = "com.fenvevo.merchant.api.CHECKOUT";

    private static volatile boolean checkoutPaid = false;

    /**
     * For tests only (the app never calls it): makes every following checkout answer 1 (paid)
     * instead of 2 (declined).
     */
    public static void setCheckoutPaid(boolean paid) {
        checkoutPaid = paid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra(EXTRA_CHECKOUT, false)) {
            setResult(checkoutPaid ? 1 : 2);
        } else {
            boolean configured = !AppPreferences.getSumUpLogin().isEmpty() && !AppPreferences.getSumUpPassword().isEmpty()
                    && !AppPreferences.getSumUpAffiliateKey().isEmpty();
            setResult(configured ? 1 : 4);
        }
        finish();
    }
}
