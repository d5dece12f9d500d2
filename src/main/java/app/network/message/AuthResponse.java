/*
 * Decodes id 177 by reading, in fixed order, a success flag, three strings (token, username,
 * reason) and a remember flag; reordering these reads would misassign every later field.
 */
package app.network.message;

import app.network.error.MessageParseException;

import com.quanenor.terminal.util.ByteQueue;

public class AuthResponse extends MessageCodec {
    public boolean success;
    public String token;
    public String username;
    public String reason;
    public boolean remember;

    public AuthResponse() {
        messageId = 177;
    }

    @Override
    public void readPayload(ByteQueue data) throws MessageParseException {
        success = readBoolean(data);
        token = readString(data);
        username = readString(data);
        reason = readString(data);
        remember = readBoolean(data);
    }
}
