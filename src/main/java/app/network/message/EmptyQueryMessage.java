/*
 * Encodes message 222 with no payload and returns a new empty queue on each call.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class EmptyQueryMessage extends MessageCodec {
    public EmptyQueryMessage() {
        this.messageId = 222;
    }

    @Override
    public ByteQueue createBuffer() {
        return new ByteQueue();
    }
}
