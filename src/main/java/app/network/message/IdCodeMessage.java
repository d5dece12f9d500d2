/*
 * Encodes and decodes message 62, made of a code byte, a number and a label, with the same field
 * order in both directions.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.util.ByteQueue;

public class IdCodeMessage extends MessageCodec {
    public int code;
    public int number;
    public String label;

    public IdCodeMessage() {
        this.messageId = 62;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue buffer = new ByteQueue();
        buffer.append(encodeByte(this.code));
        buffer.append(encodeShort(this.number));
        buffer.append(encodeString(this.label));
        return buffer;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        // These reads mirror the order used in createBuffer, so changing the order in one method
        // without the other breaks a round trip.
        this.code = readByte(buffer);
        this.number = readCount(buffer);
        this.label = readString(buffer);
    }
}
