/*
 * Decodes a body made of one string into the public text field.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.util.ByteQueue;

/**
 * Reply 229 to EmptyRequest4 (228, area pause): string text.
 */
public class StringResponse extends MessageCodec {
    public String text = "";

    public StringResponse() {
        this.messageId = 229;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        // Replaces the empty default with the decoded string; parse failures propagate as
        // MessageParseException.
        text = readString(buffer);
    }
}
