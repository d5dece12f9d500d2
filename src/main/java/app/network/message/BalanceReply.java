/*
 * Decodes reply 109 in this order: an accepted flag byte (nonzero means true), an order id, an int
 * id, then two doubles for amount and total.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.util.ByteQueue;

public class BalanceReply extends MessageCodec {

    public boolean accepted;
    public int id;
    public double amount = 0;
    public double total = 0;

    public BalanceReply() {
        this.messageId = 109;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        accepted = readByte(buffer) != 0;
        // The order id is consumed and discarded, so the int id is read from the bytes that follow
        // it.
        readOrderId(buffer);
        id = readInt(buffer);
        amount = readDouble(buffer);
        total = readDouble(buffer);
    }
}
