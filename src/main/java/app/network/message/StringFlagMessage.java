/*
 * Decodes message 97 into a flag and a text, read in that order.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.util.ByteQueue;

public class StringFlagMessage extends MessageCodec {
    public boolean flag = false;
    public String text = "";

    public StringFlagMessage() {
        this.messageId = 97;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        // Any nonzero byte sets flag to true.
        this.flag = readByte(buffer) != 0;
        this.text = readString(buffer);
    }
}
