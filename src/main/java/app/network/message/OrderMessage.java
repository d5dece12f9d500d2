/*
 * Decodes message 39 into a flag, an order id and a note, read in that order.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.util.ByteQueue;

public class OrderMessage extends MessageCodec {
    public boolean flag = false;
    /**
     * Defaults keep the fields non-null until readPayload replaces them.
     */
    public OrderIDType orderId = new OrderIDType();
    public String note = "";

    public OrderMessage() {
        this.messageId = 39;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        // Any nonzero byte sets flag and 0 clears it, and the order id read next replaces the
        // default object rather than filling it.
        this.flag = readByte(buffer) != 0;
        this.orderId = readOrderId(buffer);
        this.note = readString(buffer);
    }
}
