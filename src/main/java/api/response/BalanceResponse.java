/*
 * Response body for a balance query; balance stays 0.0 until a value is assigned.
 */
package api.response;

public class BalanceResponse extends BaseResponse
{
	public double balance = 0.0;
}
