/*
 * Common base for API responses: it holds an integer status, treats -1 as success and turns the
 * status into a localized message through string resources read from the Context passed in.
 */
package api.response;

import android.content.Context;

import com.quanenor.terminal.R;

public class BaseResponse
{
	/**
	 * Starts at -2, which getErrorMessage reports as an unknown error, so a response whose status
	 * is never set reads as a failure.
	 */
	public int status = -2;
	
	/**
	 * Only -1 counts as success; 0 and every positive code are errors here.
	 */
	public boolean isSuccess() { return status == -1; }
	
	public String getErrorMessage(Context ctx)
	{
		String s;
		// Each listed error code gets its number in parentheses before the text, e.g. status 3
		// yields "(3)" followed by the tma_api_error_3 string; success has no prefix.
		switch (status)
		{
			case -1: 
				s = ctx.getString(R.string.success); 
				break;
			case -2: 
				s = "(" + status + ")" + ctx.getString(R.string.error_unknown); 
				break;
			case 0:
				s = "(" + status + ")" + ctx.getString(R.string.tma_api_error_0);
				break;
			case 1: 
				s = "(" + status + ")" + ctx.getString(R.string.tma_api_error_1); 
				break;
			case 2: 
				s = "(" + status + ")" + ctx.getString(R.string.tma_api_error_2); 
				break;
			case 3: 
				s = "(" + status + ")" + ctx.getString(R.string.tma_api_error_3); 
				break;
			case 4: 
				s = "(" + status + ")" + ctx.getString(R.string.tma_api_error_4); 
				break;
			case 100:
				s = "(" + status + ")" + ctx.getString(R.string.tma_api_error_100); 
				break;
			case 101:
				s = "(" + status + ")" + ctx.getString(R.string.tma_api_error_101); 
				break;
			case 102:
				s = "(" + status + ")" + ctx.getString(R.string.tma_api_error_102); 
				break;
			case 103:
				s = "(" + status + ")" + ctx.getString(R.string.tma_api_error_103); 
				break;
			case 104: 
				s = "(" + status + ")" + ctx.getString(R.string.tma_api_error_104); 
				break;
			case 200: 
				s = "(" + status + ")" + ctx.getString(R.string.tma_api_error_200); 
				break;
			case 400: 
				s = "(" + status + ")" + ctx.getString(R.string.tma_api_error_400); 
				break;
			case 300:
				s = "(" + status + ")" + ctx.getString(R.string.tma_api_error_300); 
				break;
			case 301: 
				s = "(" + status + ")" + ctx.getString(R.string.tma_api_error_301); 
				break;
			// Unlisted codes, such as 5, get the unknown-error text with no number prefix, unlike
			// -2.
			default: 
				s = ctx.getString(R.string.error_unknown);
		}
		return s;
	}
}
