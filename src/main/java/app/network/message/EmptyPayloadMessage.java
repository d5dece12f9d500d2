/*
 * Encodes message 226 with no payload, and createBuffer hands back a fresh empty queue on every
 * call.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class EmptyPayloadMessage extends MessageCodec {
    public EmptyPayloadMessage() {
        this.messageId = 226;
    }

    @Override
    public ByteQueue createBuffer() {
        return new ByteQueue();
    }
}
