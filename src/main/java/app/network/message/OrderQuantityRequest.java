/*
 * Builds request 56 by appending the encoded orderId and then quantity, passed to encodeShort, to
 * one buffer in that order. orderId has no default and must be set first.
 */
package app.network.message;

import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.util.ByteQueue;

public class OrderQuantityRequest extends MessageCodec {

    public OrderIDType orderId;
    public int quantity;

    public OrderQuantityRequest() {
        this.messageId = 56;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue buffer = new ByteQueue();
        buffer.append(writeOrderId(orderId));
        buffer.append(encodeShort(quantity));
        return buffer;
    }
}
