/*
 * Response 0x00b3 has no payload; readPayload leaves the queue unchanged.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class VoidResponse extends MessageCodec {

    public VoidResponse() {
        super.messageId = 0x00b3;
    }

    @Override
    public void readPayload(ByteQueue arg) {
    }
}
