/*
 * Entry point to the payment SDK's screens: openLogin and startPayment each launch an SDK activity
 * from the given FragmentActivity, and getResultMessage turns the numeric result code that comes
 * back into a localized message. The helper is a lazily created singleton that is unavailable
 * below Android 4.1.
 */
package sumup.payment;

import android.content.Context;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import com.fenvevo.merchant.api.SumUpAPI;
import com.fenvevo.merchant.api.SumUpLogin;
import com.fenvevo.merchant.api.SumUpPayment;
import com.quanenor.terminal.R;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.util.AppPreferences;

import java.math.BigDecimal;
import java.util.Map;

public class SumUpHelper {

	private static SumUpHelper instance = null;
	
	private SumUpHelper() {}
	
	public static SumUpHelper getInstance() {
		// Callers get null on API levels below 16, so they must check the result before calling
		// any instance method.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { // Check for Android 4.1 minimal version
			return null;
		}
		
		if (instance == null) {
			instance = new SumUpHelper();
		}
		return instance;
	}
	
	public void openLogin(FragmentActivity activity) {
		// Builds the login request from the stored affiliate key; this launch passes 5, whereas
		// startPayment passes 4.
		SumUpLogin sumupLogin = SumUpLogin.builder(AppPreferences.getSumUpAffiliateKey()).build();
		SumUpAPI.openLoginActivity(activity, sumupLogin, 5);
	}
	
	public void startPayment(FragmentActivity activity, PaymentRequest request) {
		// BigDecimal.valueOf goes through Double.toString, so an amount of 12.1 becomes exactly
		// 12.1 rather than the long binary expansion new BigDecimal(12.1) would give. Currency is
		// always PLN and the success screen is skipped.
		SumUpPayment.Builder builder = SumUpPayment.builder()
				.total(BigDecimal.valueOf(request.amount))
				.currency(SumUpPayment.Currency.PLN)
				.title(request.title)
				.receiptEmail(request.receiptEmail)
				.receiptSMS(request.receiptSms)
				.skipSuccessScreen();
		builder.foreignTransactionId(request.foreignTransactionId);
		// Every additional-info entry is copied into the builder; an empty map adds none.
		for (Map.Entry<String, String> kv: request.additionalInfo.entrySet()) {
			builder.addAdditionalInfo(kv.getKey(), kv.getValue());
		}
		SumUpPayment payment = builder.build();
		SumUpAPI.checkout(activity, payment, 4);
	}
	
	/**
	 * Codes 1 to 6 map to fixed messages, e.g. 2 gives the transaction-failed text and 6 the
	 * no-connectivity text; 0, negatives, or 7 and above fall through to the unknown message. The
	 * application context lets this stay static and be called without an activity.
	 */
	public static String getResultMessage(int resultCode) {
		Context context = MyApplication.getInstance();
		switch (resultCode) {
			case 3:
				return context.getString(R.string.sumup_payment_result_code_error_geolocation_required);
			case 4:
				return context.getString(R.string.sumup_payment_result_code_error_invalid_param);
			case 5:
				return context.getString(R.string.sumup_payment_result_code_error_invalid_token);
			case 6:
				return context.getString(R.string.sumup_payment_result_code_error_no_connectivity);
			case 2:
				return context.getString(R.string.sumup_payment_result_code_error_transaction_failed);
			case 1:
				return context.getString(R.string.sumup_payment_result_code_successful);
			default:
				return context.getString(R.string.sumup_payment_result_code_unknown);
		}
	}
	
}
