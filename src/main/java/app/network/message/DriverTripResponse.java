/*
 * Decodes trip response 0x0003: a long fixed run of fields, then a counted list of orders. Each
 * read advances the shared queue, so the reads must stay in exactly this order; the short between
 * remark and endTime is read and dropped.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.DiscountType;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.util.ByteQueue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DriverTripResponse extends MessageCodec {

    public int driverId;
    public int vehicleId;
    public OrderType order;
    /**
     * Never cleared here, so parsing one instance twice appends the second list after the first.
     */
    public final List<OrderType> orders = new ArrayList<OrderType>();
    public boolean paid;
    public int priority;
    public Date startTime;
    public Date endTime;
    public double distance;
    public int width;
    public int height;
    public String remark;
    public DiscountType discount;
    public long timestamp;
    public int version;
    public Date createdAt;
    public Date updatedAt;
    public boolean closed;
    public String code;

    public DriverTripResponse() {
        super.messageId = 0x0003;
    }

    @Override
    public void readPayload(ByteQueue arg) throws MessageParseException {
        // Only a byte of exactly 1 counts as paid; 0, 2 or any other value gives false.
        paid = readByte(arg) == 1;
        driverId = readByte(arg);
        vehicleId = readByte(arg);
        order = readOrder(arg);
        discount = readDiscount(arg);
        startTime = readDate(arg);
        remark = readString(arg);
        readShort(arg);
        endTime = readDate(arg);
        priority = readByte(arg);
        distance = readDouble(arg);
        width = readInt(arg);
        height = readShort(arg);
        timestamp = readLong(arg);
        createdAt = readDate(arg);
        updatedAt = readDate(arg);
        closed = readBoolean(arg);
        version = readShort(arg);
        code = readString(arg);
        // With a count of zero or less, the loop adds nothing.
        int n = readShort(arg);
        for (int i = 0; i < n; i++) {
            OrderType o = readOrder(arg);
            orders.add(o);
        }
    }
}
