/*
 * Builds request 124 with an empty payload. Each createBuffer call returns a new empty ByteQueue.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class LogoutRequest extends MessageCodec {
    public LogoutRequest() {
        this.messageId = 124;
    }

    @Override
    public ByteQueue createBuffer() {
        return new ByteQueue();
    }
}
