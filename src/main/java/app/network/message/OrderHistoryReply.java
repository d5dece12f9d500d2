/*
 * Decodes reply 115 in this order: seven shorts of paging and time-bucket counts, a short-counted
 * list of order history records, then a closing double balance.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.OrderHistoryType;
import com.quanenor.terminal.util.ByteQueue;

import java.util.ArrayList;

public class OrderHistoryReply extends MessageCodec {
    public int total;
    public int pageSize;
    public int offset2;
    public int yearCount;
    public int monthCount;
    public int dayCount;
    public int hourCount;
    public double balance;
    /**
     * Records are appended in wire order and the list is never cleared, so a second readPayload
     * call adds to the earlier entries.
     */
    public final ArrayList<OrderHistoryType> history = new ArrayList<>();

    public OrderHistoryReply() {
        this.messageId = 115;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {
        total = readShort(buffer);
        pageSize = readShort(buffer);
        offset2 = readShort(buffer);
        yearCount = readShort(buffer);
        monthCount = readShort(buffer);
        dayCount = readShort(buffer);
        hourCount = readShort(buffer);
        // For example, a count of 3 reads three history records, and balance is then taken from
        // the eight bytes that follow the last record.
        int n = readShort(buffer);
        String s = "GetOrdersHistoryReply n = " + n;
        for (int i = 0; i < n; i++)
        {
            OrderHistoryType orderHistory = readOrderHistory(buffer);
            s = orderHistory.toString();
            history.add(orderHistory);
        }
        balance = readDouble(buffer);
    }
}
