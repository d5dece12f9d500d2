package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

/**
 * No payload; readPayload reads nothing from the buffer.
 */
public class VoidReply extends MessageCodec {

    public VoidReply() {
        this.messageId = 64;
    }

    @Override
    public void readPayload(ByteQueue buffer) {

    }
}
