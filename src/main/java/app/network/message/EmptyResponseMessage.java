/*
 * Encodes message 236 as an empty payload, building a new empty queue each time it is asked.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class EmptyResponseMessage extends MessageCodec {
    public EmptyResponseMessage() {
        this.messageId = 236;
    }

    @Override
    public ByteQueue createBuffer() {
        return new ByteQueue();
    }
}
