/*
 * Decodes reply 243 in this order: a name string, a short that is skipped, then a second short
 * stored as code.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.util.ByteQueue;

public class NameReply extends MessageCodec {
    public String name = "";
    public int code;

    public NameReply() {
        this.messageId = 243;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        name = readString(buffer);
        // This short is discarded so that code is read from the second short.
        readShort(buffer);
        code = readShort(buffer);
    }
}
