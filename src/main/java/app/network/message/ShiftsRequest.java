package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class ShiftsRequest extends MessageCodec {

    public int monthOffset;

    public ShiftsRequest() {
        super.messageId = 0x002e;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue result = new ByteQueue();
        // monthOffset is sent as a short; it is separate from messageId.
        result.append(encodeShort(monthOffset));
        return result;
    }
}
