/*
 * Builds request 82, whose whole payload is timestamp encoded as a long. timestamp is zero unless
 * it is set first.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class TimestampRequest extends MessageCodec {

    public long timestamp;

    public TimestampRequest() {
        this.messageId = 82;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue buffer = new ByteQueue();
        buffer.append(encodeLong(timestamp));
        return buffer;
    }
}
