/*
 * Handles reply 239 by reading a single boolean and discarding it. The message therefore keeps no
 * state after decoding.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.util.ByteQueue;

public class FlagAck extends MessageCodec {

    public FlagAck() {
        this.messageId = 239;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        readBoolean(buffer);
    }
}
