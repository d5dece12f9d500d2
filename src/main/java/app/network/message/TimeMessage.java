/*
 * Decodes id 69 as a byte, where any nonzero value sets valid, followed by a date from readDate
 * that replaces the constructor's default.
 */
package app.network.message;

import app.network.error.MessageParseException;

import com.quanenor.terminal.util.ByteQueue;

import java.util.Date;

public class TimeMessage extends MessageCodec {
    public boolean valid;
    public Date date;

    /**
     * date holds the construction time until readPayload replaces it.
     */
    public TimeMessage() {
        messageId = 69;
        date = new Date();
    }

    @Override
    public void readPayload(ByteQueue data) throws MessageParseException {
        valid = readByte(data) != 0;
        date = readDate(data);
    }
}
