/*
 * Server time response; the timestamp stays 0 until a value is assigned.
 */
package api.response;

public class TimeResponse extends BaseResponse {
    public long timestamp = 0l;
}
