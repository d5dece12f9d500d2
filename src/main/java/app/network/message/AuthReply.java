package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.util.ByteQueue;

/**
 * Reply read as a boolean then a string. Both keep their defaults until readPayload runs.
 */
public class AuthReply extends MessageCodec {
    public boolean ok = false;
    public String message = "";

    public AuthReply() {
        this.messageId = 49;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        this.ok = readBoolean(buffer);
        this.message = readString(buffer);
    }
}
