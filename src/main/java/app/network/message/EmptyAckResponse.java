/*
 * Response 0x0097 with no payload; readPayload consumes nothing from the queue.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class EmptyAckResponse extends MessageCodec {

    public EmptyAckResponse() {
        super.messageId = 0x0097;
    }

    @Override
    public void readPayload(ByteQueue arg) {
    }
}
