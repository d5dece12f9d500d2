package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

/**
 * No payload; readPayload reads nothing from the buffer.
 */
public class VoidRequest extends MessageCodec {
    public VoidRequest() {
        this.messageId = 251;
    }

    @Override
    public void readPayload(ByteQueue buffer) {

    }
}
