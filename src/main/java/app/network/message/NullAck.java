package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

/**
 * No payload; readPayload reads nothing from the buffer.
 */
public class NullAck extends MessageCodec {
    public NullAck() {
        this.messageId = 144;
    }

    @Override
    public void readPayload(ByteQueue buffer) {

    }
}
