/*
 * Decodes id 129: a byte where any nonzero value sets accepted, a via passenger, an order, a
 * double distance, and an int fare that is widened into the long field. Each helper reads straight
 * from the shared queue, so this order must match the sender's.
 */
package app.network.message;

import app.network.error.MessageParseException;

import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.types.ViaPassengerType;

import com.quanenor.terminal.util.ByteQueue;

public class OrderPassengerNotice extends MessageCodec {
    public boolean accepted = false;
    public ViaPassengerType passenger = null;
    public OrderType orderType;
    public double distance;
    public long fare;

    public OrderPassengerNotice() {
        messageId = 129;
    }

    @Override
    public void readPayload(ByteQueue data) throws MessageParseException {
        accepted = readByte(data) != 0;
        passenger = readViaPassenger(data);
        orderType = readOrder(data);
        distance = readDouble(data);
        fare = readInt(data);
    }
}
