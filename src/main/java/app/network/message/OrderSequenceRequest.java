/*
 * Builds request 0x00b4 as the order id followed by sequence as an int; both fields start with
 * defaults, so sequence is 0 unless it is set.
 */
package app.network.message;

import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.util.ByteQueue;

public class OrderSequenceRequest extends MessageCodec {

    public OrderIDType orderId = new OrderIDType();
    public int sequence = 0;

    public OrderSequenceRequest() {
        super.messageId = 0x00b4;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue result = new ByteQueue();
        result.append(writeOrderId(orderId));
        result.append(encodeInt(sequence));
        return result;
    }
}
