package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class DeviceStatusRequest extends MessageCodec {
    public int taxiId = 0;

    public DeviceStatusRequest() {
        messageId = 72;
    }

    /**
     * taxiId is written as a short, the same layout SetStatusRequest uses.
     */
    @Override
    public ByteQueue createBuffer() {
        ByteQueue data = new ByteQueue();
        data.append(encodeShort(taxiId));
        return data;
    }
}
