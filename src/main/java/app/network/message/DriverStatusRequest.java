package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class DriverStatusRequest extends MessageCodec {
    public DriverStatusRequest() {
        messageId = 52;
    }

    /**
     * Empty body; id 52 alone identifies the request.
     */
    @Override
    public ByteQueue createBuffer() {
        return new ByteQueue();
    }
}
