/*
 * Decodes response 0x00b5: a byte for success, where zero is false and any other value is true,
 * then an order id and an error text. The defaults cover an unparsed instance.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.util.ByteQueue;

public class OrderResultResponse extends MessageCodec {

    public boolean success = false;
    public OrderIDType orderId = new OrderIDType();
    public String errorText = "";

    public OrderResultResponse() {
        super.messageId = 0x00b5;
    }

    @Override
    public void readPayload(ByteQueue arg) throws MessageParseException {
        success = (readByte(arg)) == 0 ? false : true;
        orderId = readOrderId(arg);
        errorText = readString(arg);
    }
}
