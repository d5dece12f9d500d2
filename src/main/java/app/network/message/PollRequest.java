/*
 * Builds request 0x0010, which has no payload, so createBuffer returns a new empty queue.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class PollRequest extends MessageCodec {

    public PollRequest() {
        super.messageId = 0x0010;
    }

    @Override
    public ByteQueue createBuffer() {
        return new ByteQueue();
    }
}
