package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

/**
 * No payload; readPayload reads nothing from the buffer.
 */
public class VoidAck extends MessageCodec {

    public VoidAck() {
        this.messageId = 83;
    }

    @Override
    public void readPayload(ByteQueue buffer) {

    }
}
