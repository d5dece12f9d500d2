/*
 * Decodes reply 29, whose whole payload is one string stored in label. Before readPayload runs,
 * label is empty rather than null.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.util.ByteQueue;

public class LabelReply extends MessageCodec {
    public String label = "";

    public LabelReply() {
        this.messageId = 29;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        label = readString(buffer);
    }
}
