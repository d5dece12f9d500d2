package app.network.message;

import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.util.ByteQueue;

public class DistanceRequest extends MessageCodec {

    public OrderIDType orderId;
    public double price;
    public int action;

    public DistanceRequest() {
        super.messageId = 0x0024;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue result = new ByteQueue();
        // Order id first, then price as a double and action as an int.
        result.append(writeOrderId(orderId));
        result.append(encodeDouble(price));
        result.append(encodeInt(action));
        return result;
    }
}
