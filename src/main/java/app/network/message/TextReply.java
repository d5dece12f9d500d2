package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.util.ByteQueue;

/**
 * Message with a single string payload; text stays null until readPayload runs.
 */
public class TextReply extends MessageCodec {

    public String text;
    public TextReply() {
        this.messageId = 155;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        text = readString(buffer);
    }
}
