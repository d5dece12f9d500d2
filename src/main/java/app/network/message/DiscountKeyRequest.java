/*
 * Encodes message 148 from a name, an order id and an amount.
 */
package app.network.message;

import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.util.ByteQueue;

public class DiscountKeyRequest extends MessageCodec {
    public double amount;
    public String name;
    public OrderIDType orderId;

    public DiscountKeyRequest() {
        this.messageId = 148;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue buffer = new ByteQueue();
        // On the wire the order is name, order id, then amount, which differs from the order in
        // which the fields are declared.
        buffer.append(encodeString(this.name));
        buffer.append(writeOrderId(this.orderId));
        buffer.append(encodeDouble(this.amount));
        return buffer;
    }
}
