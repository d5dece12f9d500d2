package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class HeartbeatRequest extends MessageCodec {
    public HeartbeatRequest() {
        messageId = 120;
    }

    /**
     * The body is empty; the message id in the status packet is all that is sent.
     */
    @Override
    public ByteQueue createBuffer() {
        return new ByteQueue();
    }
}
