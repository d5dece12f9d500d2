/*
 * Encodes id 128 as an order id followed by a via passenger; OrderPassengerCancelRequest writes
 * the same bytes under id 158, and both fields here start null.
 */
package app.network.message;

import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.types.ViaPassengerType;

import com.quanenor.terminal.util.ByteQueue;

public class OrderPassengerRequest extends MessageCodec {
    public OrderIDType orderId = null;
    public ViaPassengerType passenger = null;

    public OrderPassengerRequest() {
        messageId = 128;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue data = new ByteQueue();
        data.append(writeOrderId(orderId));
        data.append(writeViaPassenger(passenger));
        return data;
    }
}
