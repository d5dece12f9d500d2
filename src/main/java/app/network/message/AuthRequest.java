/*
 * Encodes id 176 as login, password and the remember flag, written in that order, and the receiver
 * must read them in the same order.
 */
package app.network.message;

import com.quanenor.terminal.util.ByteQueue;

public class AuthRequest extends MessageCodec {
    public String login;
    public String password;
    public boolean remember;

    public AuthRequest() {
        messageId = 176;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue data = new ByteQueue();
        data.append(encodeString(login));
        data.append(encodeString(password));
        data.append(encodeBoolean(remember));
        return data;
    }
}
