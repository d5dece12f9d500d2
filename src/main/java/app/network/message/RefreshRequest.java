/*
 * Builds request 28 with an empty payload, returning a new ByteQueue on each call.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class RefreshRequest extends MessageCodec {
    public RefreshRequest() {
        this.messageId = 28;
    }

    @Override
    public ByteQueue createBuffer() {
        return new ByteQueue();
    }
}
