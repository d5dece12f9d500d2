/*
 * Decodes message 15 into a flag and a text, where text starts as an empty string.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.util.ByteQueue;

public class TextMessage extends MessageCodec {
    public boolean flag = false;
    public String text;

    public TextMessage() {
        this.messageId = 15;
        this.text = "";
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        // Any nonzero byte sets flag, and the string follows directly after that byte.
        this.flag = readByte(buffer) != 0;
        this.text = readString(buffer);
    }
}
