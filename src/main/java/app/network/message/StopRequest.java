/*
 * Builds request 0x008e as the order id, then action and method as ints. orderId has no default
 * and is passed to writeOrderId as it stands.
 */
package app.network.message;

import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.util.ByteQueue;

public class StopRequest extends MessageCodec {

    public OrderIDType orderId;
    public int method;
    public int action = 0;

    public StopRequest() {
        super.messageId = 0x008e;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue result = new ByteQueue();
        result.append(writeOrderId(orderId));
        // action is written before method despite declaration order; action defaults to 0.
        result.append(encodeInt(action));
        result.append(encodeInt(method));
        return result;
    }
}
