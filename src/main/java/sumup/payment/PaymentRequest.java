/*
 * Mutable payment details that SumUpHelper.startPayment copies into a checkout; text fields start
 * as empty strings, amount as zero.
 */
package sumup.payment;

import java.util.HashMap;

public class PaymentRequest {
	public double amount;
	public String title = "";
	public String receiptEmail = "";
	public String receiptSms = "";
	public String foreignTransactionId = "";
	public final HashMap<String, String> additionalInfo = new HashMap<>();
}
