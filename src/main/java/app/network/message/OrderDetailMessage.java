/*
 * Decodes message 223 into an order record followed by flags and a text.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.util.ByteQueue;

public class OrderDetailMessage extends MessageCodec {
    public OrderType order = new OrderType();
    public boolean firstFlag = false;
    public boolean secondFlag = false;
    public String text = "";
    public boolean thirdFlag = false;
    public boolean fourthFlag = false;

    public OrderDetailMessage() {
        this.messageId = 223;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        this.order = readOrder(buffer);
        // Each of these reads starts where readOrder stopped, so the order record must come first,
        // followed by two flags, the text and two more flags.
        this.firstFlag = readBoolean(buffer);
        this.secondFlag = readBoolean(buffer);
        this.text = readString(buffer);
        this.thirdFlag = readBoolean(buffer);
        this.fourthFlag = readBoolean(buffer);
    }
}
