package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

/**
 * Carries no fields: the buffer is empty and readPayload reads nothing.
 */
public class EmptyAck extends MessageCodec {
    public EmptyAck() {
        this.messageId = 65;
    }

    @Override
    public ByteQueue createBuffer() {
        return new ByteQueue();
    }

    @Override
    public void readPayload(ByteQueue buffer) {

    }
}
