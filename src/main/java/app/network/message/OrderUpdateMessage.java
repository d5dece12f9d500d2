/*
 * Encodes id 138 as price (double), the paid flag, the comment and note strings, timestamp (long)
 * and finally the order id. comment and note default to empty strings, so they are written even
 * when never set.
 */
package app.network.message;

import com.quanenor.terminal.types.OrderIDType;

import com.quanenor.terminal.util.ByteQueue;

public class OrderUpdateMessage extends MessageCodec {
    public double price;
    public boolean paid;
    public String comment = "";
    public String note = "";
    public long timestamp;
    public OrderIDType orderId;

    public OrderUpdateMessage() {
        messageId = 138;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue data = new ByteQueue();
        data.append(encodeDouble(price));
        data.append(encodeBoolean(paid));
        data.append(encodeString(comment));
        data.append(encodeString(note));
        data.append(encodeLong(timestamp));
        data.append(writeOrderId(orderId));
        return data;
    }
}
