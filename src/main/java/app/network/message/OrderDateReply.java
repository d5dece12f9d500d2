/*
 * Decodes reply 57 in this order: a confirmation byte (nonzero is true), a date that replaces the
 * construction-time default, then an order record.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.util.ByteQueue;

import java.util.Date;

public class OrderDateReply extends MessageCodec {

    public boolean confirmed;
    /**
     * This holds the construction time until readPayload replaces it.
     */
    public Date date = new Date();
    /**
     * Stays null until readPayload runs, unlike date, which has a non-null default from the start.
     */
    public OrderType orderType;

    public OrderDateReply() {
        this.messageId = 57;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        confirmed = readByte(buffer) != 0;
        date = readDate(buffer);
        orderType = readOrder(buffer);
    }
}
