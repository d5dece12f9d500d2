/*
 * Builds request 0x006e with an empty payload; each createBuffer call returns a new empty queue.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class BareRequest extends MessageCodec {

    public BareRequest() {
        super.messageId = 0x006e;
    }

    @Override
    public ByteQueue createBuffer() {
        return new ByteQueue();
    }
}
