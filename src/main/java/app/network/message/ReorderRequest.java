/*
 * Builds request 60, whose only payload is the order id.
 */
package app.network.message;

import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.util.ByteQueue;

public class ReorderRequest extends MessageCodec {

    public OrderIDType orderId;
    public ReorderRequest() {
        this.messageId = 60;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue buffer = new ByteQueue();
        // A null orderId is replaced with a newly constructed OrderIDType, so writeOrderId always
        // receives an object.
        buffer.append(writeOrderId(orderId == null ? new OrderIDType() : orderId));
        return buffer;

    }
}
