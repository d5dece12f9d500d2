package app.network.message;

import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.util.ByteQueue;

/**
 * Sends only the order id.
 */
public class OrderIdMessage extends MessageCodec {
    public OrderIDType orderId;

    public OrderIdMessage() {
        // MessageFactory has no case for 14.
        this.messageId = 14;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue buffer = new ByteQueue();
        buffer.append(writeOrderId(this.orderId));
        return buffer;
    }
}
