/*
 * Decodes id 9, whose payload is one boolean; enabled stays false if readPayload is never called.
 */
package app.network.message;

import app.network.error.MessageParseException;

import com.quanenor.terminal.util.ByteQueue;

public class BooleanMessage extends MessageCodec {
    public boolean enabled = false;

    public BooleanMessage() {
        messageId = 9;
    }

    @Override
    public void readPayload(ByteQueue data) throws MessageParseException {
        enabled = readBoolean(data);
    }
}
