/*
 * Decodes message id 231, whose payload is empty, so reading consumes nothing from the queue.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class AckMessage extends MessageCodec {
    public AckMessage() {
        messageId = 231;
    }

    @Override
    public void readPayload(ByteQueue data) {
    }
}
