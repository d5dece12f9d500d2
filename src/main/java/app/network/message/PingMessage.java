/*
 * Message 0x0059 has no payload: createBuffer returns a new empty queue, and readPayload consumes
 * nothing.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class PingMessage extends MessageCodec {

    public PingMessage() {
        super.messageId = 0x0059;
    }

    @Override
    public ByteQueue createBuffer() {
        return new ByteQueue();
    }

    @Override
    public void readPayload(ByteQueue arg) {
    }
}
