package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class TextRequest extends MessageCodec {

    public String title;
    public String body;
    public int type;
    public int level;

    public TextRequest() {
        super.messageId = 0x0016;
    }

    @Override
    public ByteQueue createBuffer() {
        // Strings go first, then type and level as ints; this order is the wire layout.
        ByteQueue result = new ByteQueue();
        result.append(encodeString(title));
        result.append(encodeString(body));
        result.append(encodeInt(type));
        result.append(encodeInt(level));
        return result;
    }
}
