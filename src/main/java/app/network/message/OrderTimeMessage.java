/*
 * Encodes message 84 as a long time, an order id and a date, in that order on the wire.
 */
package app.network.message;

import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.util.ByteQueue;

import java.util.Date;

public class OrderTimeMessage extends MessageCodec {
    public long time;
    public OrderIDType orderId;
    public Date date;

    public OrderTimeMessage() {
        this.messageId = 84;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue buffer = new ByteQueue();
        // time is written as a raw long with encodeLong, while date goes through encodeDate.
        buffer.append(encodeLong(this.time));
        buffer.append(writeOrderId(this.orderId));
        buffer.append(encodeDate(this.date));
        return buffer;
    }
}
