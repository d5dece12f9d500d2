/*
 * Decodes reply 45 as a short count followed by that many short order records, then reorders them.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.OrderShortInfoType;
import com.quanenor.terminal.util.ByteQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OrderListReply extends MessageCodec {

    public final List<OrderShortInfoType> orders = new ArrayList<>();
    public OrderListReply() {
        this.messageId = 45;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        int n = readShort(buffer);
        for (int i = 0; i < n; i++)
        {
            OrderShortInfoType order = readOrderShortInfo(buffer);
            orders.add(order);
        }
        // Sorts ascending by pickupDate once all records have been read, so orders does not end up
        // in wire order. Records with equal dates keep the order they were read in, because
        // Collections.sort is stable.
        Collections.sort(orders, new Comparator<OrderShortInfoType>() {
            @Override
            public int compare(OrderShortInfoType orderShortInfoType, OrderShortInfoType t1) {
                return orderShortInfoType.pickupDate.compareTo(t1.pickupDate);
            }
        });
    }
}
