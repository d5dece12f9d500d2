/*
 * Operation lookup response carrying an operation id and a count, both 0 unless set.
 */
package api.response;

public class OperationResponse extends BaseResponse
{
    public long operationId;
    public int count;
}
