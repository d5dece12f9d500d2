/*
 * Fare quote response carrying a price, a distance and a date; the date stays null unless filled.
 */
package api.response;

import java.util.Date;

public class FareResponse extends BaseResponse
{
	public double price = 0.0d;
	public double distance = 0.0d;
	public Date date = null;
}
