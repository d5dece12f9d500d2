package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

/**
 * The timestamp is written first as a long, then the flag as a boolean.
 */
public class TimedFlagRequest extends MessageCodec {

    public long timestamp;
    public boolean enabled;


    public TimedFlagRequest() {
        this.messageId = 48;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue buffer = new ByteQueue();
        buffer.append(encodeLong(timestamp));
        buffer.append(encodeBoolean(enabled));
        return buffer;
    }
}
