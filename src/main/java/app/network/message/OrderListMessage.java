/*
 * Decodes message 160 as a counted list of orders, then two counted lists of order id and flag
 * pairs, and finally sorts the orders. Both selection lists are filled by the same loop shape and
 * keep their wire order, and only orders is reordered.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.OrderIdSelection;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.util.ByteQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class OrderListMessage extends MessageCodec {
    public final ArrayList<OrderType> orders = new ArrayList();
    public final ArrayList<OrderIdSelection> firstList = new ArrayList();
    public final ArrayList<OrderIdSelection> secondList = new ArrayList();

    public OrderListMessage() {
        this.messageId = 160;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        int orderCount = readCount(buffer);
        for (int i = 0; i < orderCount; i++) {
            OrderType order = readOrder(buffer);
            this.orders.add(order);
        }
        int firstCount = readCount(buffer);
        for (int i = 0; i < firstCount; i++) {
            OrderIdSelection selection = new OrderIdSelection();
            selection.orderId = readOrderId(buffer);
            selection.selected = readBoolean(buffer);
            this.firstList.add(selection);
        }
        int secondCount = readCount(buffer);
        for (int i = 0; i < secondCount; i++) {
            OrderIdSelection selection = new OrderIdSelection();
            selection.orderId = readOrderId(buffer);
            selection.selected = readBoolean(buffer);
            this.secondList.add(selection);
        }
        // orders in state 16 come first, the rest are ordered by pickup date
        Collections.sort(this.orders, new Comparator<OrderType>() {
            @Override
            public int compare(OrderType lhs, OrderType rhs) {
                // For example, lhs in state 16 and rhs in state 5 gives -1, so lhs sorts first
                // whatever the dates.
                if (lhs.state == 16 && rhs.state != 16) {
                    return -1;
                }
                // This branch runs when both orders are in state 16 or neither is, and the earlier
                // pickupDate then comes first; Collections.sort is stable, so orders with equal
                // dates keep their read order.
                if (lhs.state == 16 || rhs.state != 16) {
                    return lhs.pickupDate.compareTo(rhs.pickupDate);
                }
                // Only the case of lhs outside state 16 with rhs in state 16 reaches this line.
                return 1;
            }
        });
    }
}
