/*
 * Decodes response 0x000b as two counted lists of orders: a short count and that many pickups,
 * then a short count and that many deliveries.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.util.ByteQueue;

import java.util.ArrayList;
import java.util.List;

public class OrderListsResponse extends MessageCodec {

    public final List<OrderType> pickups = new ArrayList<OrderType>();
    public final List<OrderType> deliveries = new ArrayList<OrderType>();

    public OrderListsResponse() {
        super.messageId = 0x000b;
    }

    @Override
    public void readPayload(ByteQueue arg) throws MessageParseException {
        int pickupCount = readShort(arg);
        for (int i = 0; i < pickupCount; i++) {
            OrderType order = readOrder(arg);
            pickups.add(order);
        }
        // The second count is read only after every pickup has been consumed, because it follows
        // them in the queue.
        int deliveryCount = readShort(arg);
        for (int i = 0; i < deliveryCount; i++) {
            OrderType order = readOrder(arg);
            deliveries.add(order);
        }
    }
}
