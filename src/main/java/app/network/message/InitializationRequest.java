/*
 * Encodes message 116 with no payload bytes and builds a new empty queue each time.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class InitializationRequest extends MessageCodec {
    public InitializationRequest() {
        this.messageId = 116;
    }

    @Override
    public ByteQueue createBuffer() {
        return new ByteQueue();
    }
}
