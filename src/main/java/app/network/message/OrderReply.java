package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.util.ByteQueue;

/**
 * Starts with an empty OrderType, and readPayload replaces it with the decoded order.
 */
public class OrderReply extends MessageCodec {

    public OrderType order = new OrderType();
    public OrderReply() {
        this.messageId = 61;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        order = readOrder(buffer);
    }

}
