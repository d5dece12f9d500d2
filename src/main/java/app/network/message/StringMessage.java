/*
 * Decodes id 121, whose payload is one string; text stays empty until readPayload replaces it.
 */
package app.network.message;

import app.network.error.MessageParseException;

import com.quanenor.terminal.util.ByteQueue;

public class StringMessage extends MessageCodec {
    public String text = "";

    public StringMessage() {
        messageId = 121;
    }

    @Override
    public void readPayload(ByteQueue data) throws MessageParseException {
        text = readString(data);
    }
}
