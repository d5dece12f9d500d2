package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

/**
 * No payload; readPayload reads nothing from the buffer.
 */
public class NullRequest extends MessageCodec {

    public NullRequest() {
        this.messageId = 99;
    }

    @Override
    public void readPayload(ByteQueue buffer) {

    }
}
