/*
 * Payment response carrying a result code, an order id and an amount, all zero by default.
 */
package api.response;

public class PaymentResponse extends BaseResponse
{
	public int code;
	public long orderId;
	public double amount;
}
