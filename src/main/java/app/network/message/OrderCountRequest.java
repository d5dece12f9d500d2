/*
 * Builds request 0x0060 as count, written as an int, followed by orderId written through
 * writeOrderId. Both fields have defaults, so createBuffer has values to write even if the caller
 * sets neither.
 */
package app.network.message;

import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.util.ByteQueue;

public class OrderCountRequest extends MessageCodec {

    public int count = 0;
    public OrderIDType orderId = new OrderIDType();

    public OrderCountRequest() {
        super.messageId = 0x0060;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue result = new ByteQueue();
        result.append(encodeInt(count));
        result.append(writeOrderId(orderId));
        return result;
    }
}
