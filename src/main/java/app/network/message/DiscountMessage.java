/*
 * Decodes message 149 into an enabled flag, a text and a discount record.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.DiscountType;
import com.quanenor.terminal.util.ByteQueue;

public class DiscountMessage extends MessageCodec {
    public boolean enabled;
    public String text = "";
    public DiscountType discount;

    public DiscountMessage() {
        this.messageId = 149;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        // Any nonzero first byte enables the discount, and the reads after it must keep this
        // order, including the discarded order id, so that readDiscount starts at the right place.
        this.enabled = readByte(buffer) != 0;
        this.text = readString(buffer);
        // the order id is read only to skip it
        readOrderId(buffer);
        this.discount = readDiscount(buffer);
    }
}
