/*
 * Stand-in for the card-reader vendor SDK's entry point (the real SDK cannot be had here). It keeps only
 * what sumup.payment.SumUpHelper calls. Both calls open SumUpStandInActivity, which answers at once through
 * the caller's onActivityResult with a result code (see there); no card is read and nothing is charged.
 */
package com.fenvevo.merchant.api;

import android.app.Activity;
import android.content.Intent;

public final class SumUpAPI {

    private SumUpAPI() {
    }

    public static void openLoginActivity(Activity activity, SumUpLogin login, int requestCode) {
        activity.startActivityForResult(new Intent(activity, SumUpStandInActivity.class), requestCode);
    }

    public static void checkout(Activity activity, SumUpPayment payment, int requestCode) {
        activity.startActivityForResult(new Intent(activity, SumUpStandInActivity.class)
                .putExtra(SumUpStandInActivity.EXTRA_CHECKOUT, true), requestCode);
    }
}
