package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class OffsetRequest extends MessageCodec {

    public int offset3;

    public OffsetRequest() {
        super.messageId = 0x002e;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue result = new ByteQueue();
        // offset3 is sent as a short; it is separate from messageId.
        result.append(encodeShort(offset3));
        return result;
    }
}
