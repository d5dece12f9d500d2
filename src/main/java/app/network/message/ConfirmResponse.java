/*
 * Decodes response 0x005b, whose whole payload is one boolean stored in confirmed; no other bytes
 * are read from the queue.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.util.ByteQueue;

public class ConfirmResponse extends MessageCodec {

    public boolean confirmed;

    public ConfirmResponse() {
        super.messageId = 0x005b;
    }

    @Override
    public void readPayload(ByteQueue arg) throws MessageParseException {
        confirmed = (readBoolean(arg));
    }
}
