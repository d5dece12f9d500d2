/*
 * Handles reply 249. Its payload is a single short that is read and discarded, so no field is set.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.util.ByteQueue;

public class CodeReply extends MessageCodec {
    public CodeReply() {
        this.messageId = 249;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        readShort(buffer);
    }
}
