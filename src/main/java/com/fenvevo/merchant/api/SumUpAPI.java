package com.fenvevo.merchant.api;

import android.app.Activity;
import android.content.Intent;

import com.fenvevo.merchant.ui.Activities.LoginActivity;

/**
 * The SDK's entry for an affiliate app: its login and its checkout, each an activity started for
 * a result under the caller's request code.
 */
public final class SumUpAPI {

    private SumUpAPI() {
    }

    /**
     * The login screen; the affiliate key travels as the "affiliate-key" extra that
     * UserModel.APIInformation.init reads.
     */
    public static void openLoginActivity(Activity activity, SumUpLogin login, int requestCode) {
        final Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("affiliate-key", login.getAffiliateKey());
        activity.startActivityForResult(intent, requestCode);
    }

    public static void checkout(Activity activity, SumUpPayment payment, int requestCode) {
        final Intent intent = new Intent(activity, LoadSumUpPaymentsActivity.class);
        intent.putExtra(LoadSumUpPaymentsActivity.EXTRA_PAYMENT, payment);
        activity.startActivityForResult(intent, requestCode);
    }
}
