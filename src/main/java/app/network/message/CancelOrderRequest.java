/*
 * Builds request 156, whose only payload is the encoded orderId.
 */
package app.network.message;

import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.util.ByteQueue;

public class CancelOrderRequest extends MessageCodec {
    /**
     * This field has no default, and unlike ReorderRequest no empty id is substituted here. Set it
     * before calling createBuffer.
     */
    public OrderIDType orderId;

    public CancelOrderRequest() {
        this.messageId = 156;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue buffer = new ByteQueue();
        buffer.append(writeOrderId(orderId));
        return buffer;
    }
}
