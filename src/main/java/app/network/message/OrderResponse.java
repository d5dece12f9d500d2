/*
 * Decodes response 0x00ff as a boolean, an order and a second boolean, stored in urgent, order and
 * finished. order holds an empty OrderType until a payload replaces it.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.util.ByteQueue;

public class OrderResponse extends MessageCodec {

    public boolean urgent;
    public OrderType order = new OrderType();
    public boolean finished;

    public OrderResponse() {
        super.messageId = 0x00ff;
    }

    @Override
    public void readPayload(ByteQueue arg) throws MessageParseException {
        urgent = readBoolean(arg);
        order = readOrder(arg);
        finished = readBoolean(arg);
    }
}
