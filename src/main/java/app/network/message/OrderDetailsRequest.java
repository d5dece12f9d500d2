/*
 * Builds request 0x0085 from order, billing, contact and amount fields. createBuffer writes them
 * in a fixed wire order that differs from the declaration order: vehicle and driver ids, the
 * urgent flag, order id, bill data, four strings, then the numeric amounts. Every field has a
 * default, so an untouched instance still encodes.
 */
package app.network.message;

import com.quanenor.terminal.types.CustomerBillDataType;
import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.util.ByteQueue;

public class OrderDetailsRequest extends MessageCodec {

    public OrderIDType orderId = new OrderIDType();
    public double price = 0;
    public double tip = 0;
    public int quantity = 0;
    public int pieces = 0;
    public double weight = 0;
    public double volume = 0;
    public double discount = 0;
    public double tax = 0;
    public int vehicleId = 0;
    public int driverId = 0;
    public boolean urgent = false;
    public String name = "";
    public String phone = "";
    public String email = "";
    public String address = "";
    public CustomerBillDataType billData = new CustomerBillDataType();

    public OrderDetailsRequest() {
        super.messageId = 0x0085;
    }

    @Override
    public ByteQueue createBuffer() {
        ByteQueue result = new ByteQueue();
        result.append(encodeInt(vehicleId));
        result.append(encodeInt(driverId));
        result.append(encodeBoolean(urgent));
        result.append(writeOrderId(orderId));
        result.append(writeCustomerBill(billData));
        result.append(encodeString(name));
        result.append(encodeString(phone));
        result.append(encodeString(email));
        result.append(encodeString(address));
        result.append(encodeDouble(price));
        result.append(encodeDouble(tip));
        result.append(encodeInt(quantity));
        // pieces is written with encodeShort while quantity uses encodeInt, so these two counts go
        // through different encoders on the wire.
        result.append(encodeShort(pieces));
        result.append(encodeDouble(weight));
        result.append(encodeDouble(volume));
        result.append(encodeDouble(discount));
        result.append(encodeDouble(tax));
        return result;
    }
}
