package app.network.message;

import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.util.ByteQueue;

public class DistanceRequest extends MessageCodec {

    public OrderIDType orderId;
    public double distance;
    public int sequence;

    public DistanceRequest() {
        super.messageId = 0x0024;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue result = new ByteQueue();
        // Order id first, then distance as a double and sequence as an int.
        result.append(writeOrderId(orderId));
        result.append(encodeDouble(distance));
        result.append(encodeInt(sequence));
        return result;
    }
}
