/*
 * Encodes id 126 as an order id followed by a via entry, each written by its helper; both fields
 * are null until assigned.
 */
package app.network.message;

import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.types.ViaType;

import com.quanenor.terminal.util.ByteQueue;

public class OrderViaRequest extends MessageCodec {
    public OrderIDType orderId = null;
    public ViaType via = null;

    public OrderViaRequest() {
        messageId = 126;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue data = new ByteQueue();
        data.append(writeOrderId(orderId));
        data.append(writeVia(via));
        return data;
    }
}
