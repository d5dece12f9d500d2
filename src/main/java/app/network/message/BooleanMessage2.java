/*
 * Decodes message 63, a single byte turned into flag.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.util.ByteQueue;

public class BooleanMessage2 extends MessageCodec {
    public boolean flag;

    public BooleanMessage2() {
        this.messageId = 63;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        // Any nonzero byte counts as true, so 2 gives true and only 0 gives false.
        this.flag = readByte(buffer) != 0;
    }
}
