/*
 * Decodes id 123 as a byte, where any nonzero value sets ok, followed by a text string; the
 * defaults are false and empty.
 */
package app.network.message;

import app.network.error.MessageParseException;

import com.quanenor.terminal.util.ByteQueue;

public class StatusMessage extends MessageCodec {
    public boolean ok = false;
    public String text = "";

    public StatusMessage() {
        messageId = 123;
    }

    @Override
    public void readPayload(ByteQueue data) throws MessageParseException {
        ok = readByte(data) != 0;
        text = readString(data);
    }
}
