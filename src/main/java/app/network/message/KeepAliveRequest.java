/*
 * Message 0x0057 has an empty payload both ways: createBuffer returns a new empty queue, and
 * readPayload reads nothing.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class KeepAliveRequest extends MessageCodec {

    public KeepAliveRequest() {
        super.messageId = 0x0057;
    }

    @Override
    public ByteQueue createBuffer() {
        return new ByteQueue();
    }

    @Override
    public void readPayload(ByteQueue arg) {
    }
}
