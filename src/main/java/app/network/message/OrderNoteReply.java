/*
 * Decodes reply 241 in this order: a leading boolean that is read and discarded, an order id, then
 * a note string.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.util.ByteQueue;

public class OrderNoteReply extends MessageCodec {
    public OrderIDType orderId;
    public String note = "";

    public OrderNoteReply() {
        this.messageId = 241;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        // The boolean is skipped so that the order id is read from the right offset.
        readBoolean(buffer);
        orderId = readOrderId(buffer);
        note = readString(buffer);
    }
}
