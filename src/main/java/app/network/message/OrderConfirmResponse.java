/*
 * Decodes response 0x00f5 as an order followed by one byte for confirmed, where zero means false
 * and any other value means true.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.util.ByteQueue;

public class OrderConfirmResponse extends MessageCodec {

    public OrderType order = new OrderType();
    /**
     * Defaults to true until a payload is read.
     */
    public boolean confirmed = true;

    public OrderConfirmResponse() {
        super.messageId = 0x00f5;
    }

    @Override
    public void readPayload(ByteQueue arg) throws MessageParseException {
        order = readOrder(arg);
        confirmed = (readByte(arg)) == 0 ? false : true;
    }
}
