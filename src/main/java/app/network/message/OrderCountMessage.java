/*
 * Encodes message 38 as an order id followed by an int count.
 */
package app.network.message;

import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.util.ByteQueue;

public class OrderCountMessage extends MessageCodec {
    /**
     * The defaults are a fresh OrderIDType and a count of 0, so the message can be encoded without
     * setting either field.
     */
    public OrderIDType orderId = new OrderIDType();
    public int count = 0;

    public OrderCountMessage() {
        this.messageId = 38;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue buffer = new ByteQueue();
        buffer.append(writeOrderId(this.orderId));
        buffer.append(encodeInt(this.count));
        return buffer;
    }
}
