/*
 * Decodes reply 13 from a buffer, in this order: a byte that becomes the active flag (any nonzero
 * value is true), a byte stored as count, then the label string.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.util.ByteQueue;

public class ActiveStatusReply extends MessageCodec {

    public boolean active = false;
    public String label = "";
    public int count;

    public ActiveStatusReply() {
        this.messageId = 13;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        active = readByte(buffer) != 0;
        count = readByte(buffer);
        label = readString(buffer);
    }
}
