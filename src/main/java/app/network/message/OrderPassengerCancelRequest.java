/*
 * Encodes id 158 from an order id and a via passenger, each written by its own helper in that
 * order; both fields are null until assigned.
 */
package app.network.message;

import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.types.ViaPassengerType;

import com.quanenor.terminal.util.ByteQueue;

public class OrderPassengerCancelRequest extends MessageCodec {
    public OrderIDType orderId = null;
    public ViaPassengerType passenger = null;

    public OrderPassengerCancelRequest() {
        messageId = 158;
    }

    /**
     * Same layout as OrderPassengerRequest; only id 158 tells them apart.
     */
    @Override
    public ByteQueue createBuffer() {
        ByteQueue data = new ByteQueue();
        data.append(writeOrderId(orderId));
        data.append(writeViaPassenger(passenger));
        return data;
    }
}
