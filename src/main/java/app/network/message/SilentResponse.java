/*
 * Response 0x0096 carries no payload; readPayload reads nothing from the queue.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class SilentResponse extends MessageCodec {

    public SilentResponse() {
        super.messageId = 0x0096;
    }

    @Override
    public void readPayload(ByteQueue arg) {
    }
}
