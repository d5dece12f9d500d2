/*
 * Decodes reply 137 in this order: a status byte (nonzero means logged in), an order id that is
 * read and dropped, an int user id, then a session token string.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.util.ByteQueue;

public class LoginReply extends MessageCodec {

    public boolean loggedIn;
    public int userId;
    public String sessionToken = "";

    public LoginReply() {
        this.messageId = 137;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        loggedIn = readByte(buffer) != 0;
        readOrderId(buffer);
        userId = readInt(buffer);
        sessionToken = readString(buffer);
    }
}
