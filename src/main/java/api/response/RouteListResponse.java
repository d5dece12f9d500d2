/*
 * Response holding a list of payment history entries; the list stays null unless assigned.
 */
package api.response;

import app.payment.PaymentHistoryEntry;

import java.util.ArrayList;

public class RouteListResponse extends BaseResponse
{
	public ArrayList<PaymentHistoryEntry> routes;
}
