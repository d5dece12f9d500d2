package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class SetStatusRequest extends MessageCodec {
    public int minutes = 0;

    public SetStatusRequest() {
        messageId = 68;
    }

    /**
     * minutes is written as a short, the same layout DeviceStatusRequest uses.
     */
    @Override
    public ByteQueue createBuffer() {
        ByteQueue data = new ByteQueue();
        data.append(encodeShort(minutes));
        return data;
    }
}
