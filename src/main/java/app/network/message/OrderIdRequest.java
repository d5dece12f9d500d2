/*
 * Builds request 26, whose only payload is the encoded orderId. Set orderId before calling
 * createBuffer, because no default is substituted.
 */
package app.network.message;

import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.util.ByteQueue;

public class OrderIdRequest extends MessageCodec {

    public OrderIDType orderId;

    public OrderIdRequest() {
        this.messageId = 26;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue buffer =  new ByteQueue();
        buffer.append(writeOrderId(orderId));
        return buffer;
    }
}
