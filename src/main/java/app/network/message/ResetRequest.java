/*
 * Builds request 232, which has no payload: createBuffer returns a new empty ByteQueue.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class ResetRequest extends MessageCodec {

    public ResetRequest() {
        this.messageId = 232;
    }

    @Override
    public ByteQueue createBuffer() {
        return new ByteQueue();
    }
}
