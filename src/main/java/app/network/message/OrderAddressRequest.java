/*
 * Encodes id 140 as the from address, the to address, then addressType as a short; both addresses
 * go through writeOrderAddress, and addressType is 1 unless changed before createBuffer.
 */
package app.network.message;

import com.quanenor.terminal.types.OrderAddressType;

import com.quanenor.terminal.util.ByteQueue;

public class OrderAddressRequest extends MessageCodec {
    public OrderAddressType fromAddress;
    public OrderAddressType toAddress;
    public int addressType = 1;

    public OrderAddressRequest() {
        messageId = 140;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue data = new ByteQueue();
        data.append(writeOrderAddress(fromAddress));
        data.append(writeOrderAddress(toAddress));
        data.append(encodeShort(addressType));
        return data;
    }
}
