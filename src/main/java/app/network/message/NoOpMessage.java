/*
 * Decodes message 130, which carries no payload, so readPayload reads nothing from the buffer.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class NoOpMessage extends MessageCodec {
    public NoOpMessage() {
        this.messageId = 130;
    }

    @Override
    public void readPayload(ByteQueue buffer) {
    }
}
