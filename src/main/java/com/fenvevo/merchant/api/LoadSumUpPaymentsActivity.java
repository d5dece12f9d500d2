package com.fenvevo.merchant.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;

/**
 * The SDK's checkout screen, opened for an affiliate app's payment. It reports the outcome to that
 * app with sendAffiliateResponse.
 */
public class LoadSumUpPaymentsActivity extends FragmentActivity {

    static final String EXTRA_MESSAGE = "message";
    static final String EXTRA_FOREIGN_TRANSACTION_ID = "foreign-tx-id";

    /**
     * Hands the result code and message to the calling app: as the activity result, or, when the
     * caller gave callback URLs, by opening its success or failure URL.
     */
    public static void sendAffiliateResponse(Activity activity, int resultCode, String message, boolean success) {
        final UserModel.APIInformation apiInformation = CoreState.Instance().get(UserModel.class).APIInformation();
        if (UserModel.APIInformation.TYPE_CALLBACK_URL.equals(apiInformation.getCallbackType())) {
            final String url = success ? apiInformation.getCallbackUrlForSuccess() : apiInformation.getCallbackUrlForFailure();
            final Uri uri = Uri.parse(url).buildUpon()
                    .appendQueryParameter(EXTRA_MESSAGE, message)
                    .appendQueryParameter(EXTRA_FOREIGN_TRANSACTION_ID, apiInformation.getForeignTransactionId())
                    .build();
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return;
        }
        final Intent data = new Intent();
        data.putExtra(EXTRA_MESSAGE, message);
        data.putExtra(EXTRA_FOREIGN_TRANSACTION_ID, apiInformation.getForeignTransactionId());
        activity.setResult(resultCode, data);
    }
}
