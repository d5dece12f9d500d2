/*
 * Builds request 0x000a, which has no payload; createBuffer returns a new empty queue.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class TermOrdersRequest extends MessageCodec {

    public TermOrdersRequest() {
        super.messageId = 0x000a;
    }

    @Override
    public ByteQueue createBuffer() {
        return new ByteQueue();
    }
}
