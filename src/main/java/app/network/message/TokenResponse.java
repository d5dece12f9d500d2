/*
 * Decodes response 0x0086 as a boolean for valid, then a string for token; valid stays false and
 * token stays null before parsing.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.util.ByteQueue;

public class TokenResponse extends MessageCodec {

    public boolean valid = false;
    public String token;

    public TokenResponse() {
        super.messageId = 0x0086;
    }

    @Override
    public void readPayload(ByteQueue arg) throws MessageParseException {
        valid = readBoolean(arg);
        token = readString(arg);
    }
}
