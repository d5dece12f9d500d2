/*
 * Response with no fields beyond the inherited status and its message lookup.
 */
package api.response;

public class SimpleResponse extends BaseResponse
{

}
