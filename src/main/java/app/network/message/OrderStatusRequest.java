/*
 * Builds request 0x00fe: accepted and cancelled each as a byte of 1 or 0, then reason as an int,
 * then the order id.
 */
package app.network.message;

import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.util.ByteQueue;

public class OrderStatusRequest extends MessageCodec {

    public boolean accepted;
    public boolean cancelled;
    /**
     * Starts at -1, which is sent unchanged when the caller sets no reason.
     */
    public int reason = -1;
    public OrderIDType orderId = new OrderIDType();

    public OrderStatusRequest() {
        super.messageId = 0x00fe;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue result = new ByteQueue();
        result.append(encodeByte(accepted ? 1 : 0));
        result.append(encodeByte(cancelled ? 1 : 0));
        result.append(encodeInt(reason));
        result.append(writeOrderId(orderId));
        return result;
    }
}
