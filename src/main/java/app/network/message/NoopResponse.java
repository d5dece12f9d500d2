/*
 * Message 0x0058 has no payload: createBuffer yields a new empty queue, and readPayload leaves the
 * queue untouched.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class NoopResponse extends MessageCodec {

    public NoopResponse() {
        super.messageId = 0x0058;
    }

    @Override
    public ByteQueue createBuffer() {
        return new ByteQueue();
    }

    @Override
    public void readPayload(ByteQueue arg) {
    }
}
