/*
 * Builds request 136 as an int type, the encoded order id, then an int limit, so the id sits
 * between the two ints. orderId has no default and must be set before createBuffer.
 */
package app.network.message;

import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.util.ByteQueue;

public class OrderRequest extends MessageCodec {
    public int type;
    public OrderIDType orderId;
    public int limit;

    public OrderRequest() {
        this.messageId = 136;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue buffer = new ByteQueue();

        buffer.append(encodeInt(type));
        buffer.append(writeOrderId(orderId));
        buffer.append(encodeInt(limit));

        return buffer;
    }
}
