package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

/**
 * No payload; readPayload reads nothing from the buffer.
 */
public class NoOpAck extends MessageCodec {
    public NoOpAck() {
        this.messageId = 217;
    }

    @Override
    public void readPayload(ByteQueue buffer) {

    }
}
