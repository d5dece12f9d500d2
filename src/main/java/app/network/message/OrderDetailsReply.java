/*
 * Decodes reply 1 as one fixed sequence: four bytes, four shorts, a flag, two shorts, a flag, two
 * dates, a skipped boolean and area info. Two short-counted lists follow, then distance, order,
 * order id, payment byte, discount, confirmation and price. Each read consumes the buffer in turn,
 * so the order of the statements is the wire format itself.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.quanenor.terminal.types.AreaInfoType;
import com.quanenor.terminal.types.DiscountType;
import com.quanenor.terminal.types.ItemIdList;
import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.util.ByteQueue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderDetailsReply extends MessageCodec {
    public int orderNumber;
    public int orderStatus;
    public int priority;
    public int channel;
    public int stopCount;
    public int passengers;
    public int vehicleType;
    public int luggage;
    public boolean prepaid;
    public int routeCode;
    public int zoneCode;
    public boolean urgent;
    public Date pickupTime;
    public Date dropTime;
    public AreaInfoType areaInfo;
    /**
     * Both lists are only ever appended to, so decoding twice into one object keeps the entries
     * from the first pass.
     */
    public final List<OrderIDType> orderIds = new ArrayList<>();
    public final List<ItemIdList> extras = new ArrayList<>();
    public double distance;
    public OrderType orderType;
    public OrderIDType orderId;
    public int paymentType;
    public DiscountType discount;
    public boolean confirmed;
    public double price;

    public OrderDetailsReply() {
        this.messageId = 1;
    }

    @Override
    public void readPayload(ByteQueue buffer) throws MessageParseException {

        // The first four values are single bytes. stopCount through luggage are shorts.
        orderNumber = readByte(buffer);
        orderStatus = readByte(buffer);
        priority = readByte(buffer);
        channel = readByte(buffer);
        stopCount = readShort(buffer);
        passengers = readShort(buffer);
        vehicleType = readShort(buffer);
        luggage = readShort(buffer);
        prepaid = readBoolean(buffer);
        routeCode = readShort(buffer);
        zoneCode = readShort(buffer);
        urgent = readBoolean(buffer);
        pickupTime = readDate(buffer);
        dropTime = readDate(buffer);
        // This boolean is read only to move past it; no field keeps its value.
        readBoolean(buffer);
        areaInfo = readAreaInfo(buffer);
        // The first counted list is a short count followed by that many order ids. A count of zero
        // goes straight to the next count.
        int n = readShort(buffer);
        for (int i = 0; i < n; i++)
        {
            OrderIDType orderId = readOrderId(buffer);
            orderIds.add(orderId);
        }
        // n is reused here for the second list: a short count of integer lists, which are appended
        // to extras.
        n = readShort(buffer);
        for (int i = 0; i < n; i++)
            extras.add(readIntegerList(buffer));
        distance = readDouble(buffer);
        orderType = readOrder(buffer);
        orderId = readOrderId(buffer);
        paymentType = readByte(buffer);
        discount = readDiscount(buffer);
        confirmed = readBoolean(buffer);
        price = readDouble(buffer);
    }
}
