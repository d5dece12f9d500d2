/*
 * Decodes response 0x0019, a single byte stored in the int field code; only that one byte is
 * consumed.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.util.ByteQueue;

public class CodeResponse extends MessageCodec {

    public int code;

    public CodeResponse() {
        super.messageId = 0x0019;
    }

    @Override
    public void readPayload(ByteQueue arg) throws MessageParseException {
        code = readByte(arg);
    }
}
