/*
 * Decodes response 0x004f as one byte turned into enabled: zero gives false, and any other value,
 * such as 2, gives true.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.util.ByteQueue;

public class FlagResponse extends MessageCodec {

    public boolean enabled;

    public FlagResponse() {
        super.messageId = 0x004f;
    }

    @Override
    public void readPayload(ByteQueue arg) throws MessageParseException {
        enabled = (readByte(arg)) == 0 ? false : true;
    }
}
