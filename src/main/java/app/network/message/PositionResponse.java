/*
 * Decodes response 0x0025: a byte for flag, where any nonzero value is true, then latitude and
 * longitude as doubles, an order id, and stopIndex as an int.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.util.ByteQueue;

public class PositionResponse extends MessageCodec {

    public double lat;
    public double lon;
    public boolean flag;
    public OrderIDType orderId;
    public int stopIndex;

    public PositionResponse() {
        super.messageId = 0x0025;
    }

    @Override
    public void readPayload(ByteQueue arg) throws MessageParseException {
        flag = (readByte(arg)) == 0 ? false : true;
        lat = readDouble(arg);
        lon = readDouble(arg);
        // orderId stays null until a payload is parsed.
        orderId = readOrderId(arg);
        stopIndex = readInt(arg);
    }
}
