/*
 * Decodes id 107 as a byte flag, where any nonzero byte sets valid, followed by a short count.
 */
package app.network.message;

import app.network.error.MessageParseException;

import com.quanenor.terminal.util.ByteQueue;

public class CountMessage extends MessageCodec {
    public boolean valid;
    public int count;

    public CountMessage() {
        messageId = 107;
    }

    @Override
    public void readPayload(ByteQueue data) throws MessageParseException {
        valid = readByte(data) != 0;
        count = readShort(data);
    }
}
