package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

/**
 * The shift id is written first as a long, then the assign flag as a boolean.
 */
public class TimedFlagRequest extends MessageCodec {

    public long shiftId;
    public boolean assign;


    public TimedFlagRequest() {
        this.messageId = 48;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue buffer = new ByteQueue();
        buffer.append(encodeLong(shiftId));
        buffer.append(encodeBoolean(assign));
        return buffer;
    }
}
