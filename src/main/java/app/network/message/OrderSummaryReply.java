/*
 * Decodes reply 27 as an order record followed directly by an order summary.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.OrderBillType;
import com.quanenor.terminal.types.OrderSummaryType;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.util.ByteQueue;

public class OrderSummaryReply extends MessageCodec {
    public OrderType order;
    public OrderSummaryType summary;
    public OrderBillType bill;

    public OrderSummaryReply() {
        this.messageId = 27;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        // The summary read starts where readOrder stops, so it relies on readOrder consuming
        // exactly the order's bytes.
        order = readOrder(buffer);
        summary = readOrderSummary(buffer);
    }
}
