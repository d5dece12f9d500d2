package app.network.message;

import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.util.ByteQueue;

public class StopRequest extends MessageCodec {

    public OrderIDType orderId;
    public int toStop;
    public int fromStop = 0;

    public StopRequest() {
        super.messageId = 0x008e;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue result = new ByteQueue();
        result.append(writeOrderId(orderId));
        // fromStop is written before toStop despite declaration order; fromStop defaults to 0.
        result.append(encodeInt(fromStop));
        result.append(encodeInt(toStop));
        return result;
    }
}
