/*
 * Converts record objects to and from a byte layout that carries no tags, with one reader and one
 * writer per record type. Every record reader is built from the primitive readers readByte,
 * readShort, readInt, readLong and readBoolean, which check the queue's size before polling and
 * throw MessageParseException when it is short; readDouble and readDate reinterpret a long, and
 * readString reads a short length and then that many bytes. Every record writer builds a fresh
 * ByteQueue per call from encode helpers that either run a DataOutputStream over a
 * ByteArrayOutputStream or delegate to encodeLong, and nested records or lists are appended
 * through the nested record's own writer. A caller parses a message by calling readers in the
 * order the fields appear, so any mismatch in field order, width or list count between the two
 * sides shifts every later field. The only instance state is messageId, alongside the instance
 * methods createBuffer, getMessageId and readPayload.
 */
package app.network.message;

import app.network.error.MessageParseException;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.quanenor.terminal.types.AreaInfoType;
import com.quanenor.terminal.types.BillHistoryType;
import com.quanenor.terminal.types.BlockedTaxiType;
import com.quanenor.terminal.types.CustomerBillDataType;
import com.quanenor.terminal.types.CustomerType;
import com.quanenor.terminal.types.DiscountType;
import com.quanenor.terminal.types.DriverInfo;
import com.quanenor.terminal.types.DriverStatementHistoryType;
import com.quanenor.terminal.types.GeoPoint;
import com.quanenor.terminal.types.InfoLogType;
import com.quanenor.terminal.types.ItemIdList;
import com.quanenor.terminal.types.KeyValue;
import com.quanenor.terminal.types.LabelCount;
import com.quanenor.terminal.types.LatLngPath;
import com.quanenor.terminal.types.MyPreferenceType;
import com.quanenor.terminal.types.OrderAddressType;
import com.quanenor.terminal.types.OrderHistoryType;
import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.types.OrderPreferenceType;
import com.quanenor.terminal.types.OrderShortInfoType;
import com.quanenor.terminal.types.OrderSummaryType;
import com.quanenor.terminal.types.OrderTicket;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.types.QuestionnaireType;
import com.quanenor.terminal.types.ShiftRecord;
import com.quanenor.terminal.types.Slot;
import com.quanenor.terminal.types.TaxiBaseInfoType;
import com.quanenor.terminal.types.TaxiDriverType;
import com.quanenor.terminal.types.TaxiInfoType;
import com.quanenor.terminal.types.TaxiPositionType;
import com.quanenor.terminal.types.TaxiShortInfoType;
import com.quanenor.terminal.types.TextMessageType;
import com.quanenor.terminal.types.TextPair;
import com.quanenor.terminal.types.ViaPassengerType;
import com.quanenor.terminal.types.ViaType;
import com.quanenor.terminal.util.ByteQueue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * Static readers and writers for a big-endian binary layout with no field tags. Each reader takes
 * its fields from the head of the queue in a fixed order, so reader and writer of a type must
 * agree field by field. A reader throws MessageParseException when too few bytes remain.
 * The one-line comment above each record reader is its wire layout: u8 = 1 byte, bool = 1 byte,
 * short = 2 bytes unsigned, int = 4, long = 8, double = 8 (IEEE bits), date = long ms since the
 * epoch, string = short byte length + UTF-8, list&lt;X&gt; = short count + that many X; a record
 * name stands for that record's own layout.
 */
public class MessageCodec {
    /**
     * Returned unchanged by getMessageId; as an int field it holds zero until something assigns
     * it.
     */
    protected int messageId;

    // last order (OrderTicket): date createdAt, date closedAt, string comment, short ticketNumber, u8 stateCode, string ticketSuffix
    public static OrderTicket readOrderTicket(ByteQueue inBuf) throws MessageParseException {
        // Reads the six fields in wire order, with the two dates first. With an empty comment and
        // an empty suffix the record takes 8+8+2+2+1+2 = 23 bytes, and a short queue throws from
        // the first read that runs out.
        OrderTicket orderTicket = new OrderTicket();
        orderTicket.createdAt = readDate(inBuf);
        orderTicket.closedAt = readDate(inBuf);
        orderTicket.comment = readString(inBuf);
        orderTicket.ticketNumber = readShort(inBuf);
        orderTicket.stateCode = readByte(inBuf);
        orderTicket.ticketSuffix = readString(inBuf);
        return orderTicket;
    }

    public static ByteQueue writeOrderTicket(OrderTicket orderTicket) {
        // Appends in exactly the order readOrderTicket consumes. Both dates must be non-null
        // because encodeDate calls getTime on them. With empty strings the result is the same 23
        // bytes the reader expects.
        ByteQueue outBuf = new ByteQueue();
        outBuf.append(encodeDate(orderTicket.createdAt));
        outBuf.append(encodeDate(orderTicket.closedAt));
        outBuf.append(encodeString(orderTicket.comment));
        outBuf.append(encodeShort(orderTicket.ticketNumber));
        outBuf.append(encodeByte(orderTicket.stateCode));
        outBuf.append(encodeString(orderTicket.ticketSuffix));
        return outBuf;
    }

    // point (GeoPoint): double latitude, double longitude
    public static GeoPoint readCoordinatePair(ByteQueue inBuf) throws MessageParseException {
        // Latitude is read before longitude. Each is eight bytes of IEEE bits, so a point always
        // takes 16 bytes.
        GeoPoint geoPoint = new GeoPoint();
        geoPoint.latitude = readDouble(inBuf);
        geoPoint.longitude = readDouble(inBuf);
        return geoPoint;
    }

    public static ByteQueue writeCoordinatePair(GeoPoint geoPoint) {
        ByteQueue outBuf = new ByteQueue();
        // Latitude goes first to match readCoordinatePair. Swapping the two would still parse
        // without error but would put the point somewhere else.
        outBuf.append(encodeDouble(geoPoint.latitude));
        outBuf.append(encodeDouble(geoPoint.longitude));
        return outBuf;
    }
    // Big-endian, eight bytes
    public static long readLong(ByteQueue inBuf) throws MessageParseException {
        // All eight bytes are checked before any is polled, so a short queue throws without taking
        // part of the long.
        if (inBuf.size() < 8) {
            throw new MessageParseException();
        }
        // If poll yields byte values from 0 to 255, each one becomes a base-256 digit, most
        // significant first: polls of 0,0,0,0,0,0,1,2 give 1*256+2 = 258. Long arithmetic wraps
        // modulo 2^64, so a first byte of 0xFF ends as a negative long with the same bit pattern
        // that writeLong produced.
        return ((((((inBuf.poll() * 256L + inBuf.poll()) * 256L + inBuf.poll()) * 256L + inBuf.poll()) * 256L
                + inBuf.poll()) * 256L + inBuf.poll()) * 256L + inBuf.poll()) * 256L + inBuf.poll();
    }

    public static ByteQueue encodeLong(long i) {
        // DataOutputStream.writeLong emits eight bytes, high byte first, which is the inverse of
        // readLong: 258 becomes 00 00 00 00 00 00 01 02.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeLong(i);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ByteQueue(byteArrayOutputStream.toByteArray());
    }

    // preference (MyPreferenceType): int id, string name, bool active, bool visible, bool editable, short order
    public static MyPreferenceType readMyPreference(ByteQueue inBuf) throws MessageParseException {
        // Three one-byte booleans sit between the name and the order. With an empty name the
        // record takes 4+2+1+1+1+2 = 11 bytes.
        MyPreferenceType myPreferenceType = new MyPreferenceType();
        myPreferenceType.id = readInt(inBuf);
        myPreferenceType.name = readString(inBuf);
        myPreferenceType.active = readBoolean(inBuf);
        myPreferenceType.visible = readBoolean(inBuf);
        myPreferenceType.editable = readBoolean(inBuf);
        myPreferenceType.order = readShort(inBuf);
        return myPreferenceType;
    }

    public static ByteQueue writeMyPreference(MyPreferenceType myPreferenceType) {
        // The same layout is nested in every taxi driver and in taxi base info, so a change here
        // moves every field after it in those records too.
        ByteQueue outBuf = new ByteQueue();
        outBuf.append(encodeInt(myPreferenceType.id));
        outBuf.append(encodeString(myPreferenceType.name));
        outBuf.append(encodeBoolean(myPreferenceType.active));
        outBuf.append(encodeBoolean(myPreferenceType.visible));
        outBuf.append(encodeBoolean(myPreferenceType.editable));
        outBuf.append(encodeShort(myPreferenceType.order));
        return outBuf;
    }

    // address (OrderAddressType): long addressId, string city, string street, short areaId, int streetNumber, string streetNumberMore, string name, double lat, double lng, string comment, string district, string postCode, short sequence
    public static OrderAddressType readOrderAddress(ByteQueue inBuf) throws MessageParseException {
        // Reads thirteen fields. With all seven strings empty the fixed parts add up to
        // 8+2+2+2+4+2+2+8+8+2+2+2+2 = 46 bytes, and each string adds its byte length.
        OrderAddressType orderAddressType = new OrderAddressType();
        orderAddressType.addressId = readLong(inBuf);
        orderAddressType.city = readString(inBuf);
        orderAddressType.street = readString(inBuf);
        orderAddressType.areaId = readShort(inBuf);
        orderAddressType.streetNumber = readInt(inBuf);
        orderAddressType.streetNumberMore = readString(inBuf);
        orderAddressType.name = readString(inBuf);
        orderAddressType.lat = readDouble(inBuf);
        orderAddressType.lng = readDouble(inBuf);
        orderAddressType.comment = readString(inBuf);
        orderAddressType.district = readString(inBuf);
        orderAddressType.postCode = readString(inBuf);
        orderAddressType.sequence = readShort(inBuf);
        return orderAddressType;
    }

    public static ByteQueue writeOrderAddress(OrderAddressType orderAddressType) {
        // This layout is reused for an order's from and to, for each plain via address and inside
        // stock orders, so any change here must be made in readOrderAddress as well and shifts all
        // of those records.
        ByteQueue outBuf = new ByteQueue();
        outBuf.append(encodeLong(orderAddressType.addressId));
        outBuf.append(encodeString(orderAddressType.city));
        outBuf.append(encodeString(orderAddressType.street));
        outBuf.append(encodeShort(orderAddressType.areaId));
        outBuf.append(encodeInt(orderAddressType.streetNumber));
        outBuf.append(encodeString(orderAddressType.streetNumberMore));
        outBuf.append(encodeString(orderAddressType.name));
        outBuf.append(encodeDouble(orderAddressType.lat));
        outBuf.append(encodeDouble(orderAddressType.lng));
        outBuf.append(encodeString(orderAddressType.comment));
        outBuf.append(encodeString(orderAddressType.district));
        outBuf.append(encodeString(orderAddressType.postCode));
        outBuf.append(encodeShort(orderAddressType.sequence));
        return outBuf;
    }

    // order history entry (OrderHistoryType): OrderId orderId, date pickupDate, string from, u8 state, u8 source
    public static OrderHistoryType readOrderHistory(ByteQueue inBuf) throws MessageParseException {
        // Starts with a nested order id record rather than a bare long. Both are eight bytes on
        // the wire, but the value lands in an OrderIDType.
        OrderHistoryType orderHistoryType = new OrderHistoryType();
        orderHistoryType.orderId = readOrderId(inBuf);
        orderHistoryType.pickupDate = readDate(inBuf);
        orderHistoryType.from = readString(inBuf);
        orderHistoryType.state = readByte(inBuf);
        orderHistoryType.source = readByte(inBuf);
        return orderHistoryType;
    }

    public static ByteQueue writeOrderHistory(OrderHistoryType orderHistoryType) {
        // Goes through writeOrderId so the id bytes match what readOrderId expects.
        ByteQueue outBuf = new ByteQueue();
        outBuf.append(writeOrderId(orderHistoryType.orderId));
        outBuf.append(encodeDate(orderHistoryType.pickupDate));
        outBuf.append(encodeString(orderHistoryType.from));
        outBuf.append(encodeByte(orderHistoryType.state));
        outBuf.append(encodeByte(orderHistoryType.source));
        return outBuf;
    }

    // order id (OrderIDType): long orderId
    public static OrderIDType readOrderId(ByteQueue inBuf) throws MessageParseException {
        // The whole record is a single eight-byte long, read through readLong so the size check
        // and wrap-around apply.
        OrderIDType orderIDType = new OrderIDType();
        orderIDType.orderId = readLong(inBuf);
        return orderIDType;
    }

    public static ByteQueue writeOrderId(OrderIDType orderIdType) {
        // Always eight bytes, produced by encodeLong.
        ByteQueue outBuf = new ByteQueue();
        outBuf.append(encodeLong(orderIdType.orderId));
        return outBuf;
    }

    // order preference (OrderPreferenceType): int preferenceId, string name, bool visible, bool areaPreference
    public static OrderPreferenceType readOrderPreference(ByteQueue inBuf) throws MessageParseException {
        // With an empty name the record takes 4+2+1+1 = 8 bytes, and either boolean reads true for
        // any non-zero byte.
        OrderPreferenceType orderPreferenceType = new OrderPreferenceType();
        orderPreferenceType.preferenceId = readInt(inBuf);
        orderPreferenceType.name = readString(inBuf);
        orderPreferenceType.visible = readBoolean(inBuf);
        orderPreferenceType.areaPreference = readBoolean(inBuf);
        return orderPreferenceType;
    }

    public static ByteQueue writeOrderPreference(OrderPreferenceType orderPreferenceType) {
        // Mirrors readOrderPreference; the same record appears inside both stock orders and full
        // orders.
        ByteQueue outBuf = new ByteQueue();
        outBuf.append(encodeInt(orderPreferenceType.preferenceId));
        outBuf.append(encodeString(orderPreferenceType.name));
        outBuf.append(encodeBoolean(orderPreferenceType.visible));
        outBuf.append(encodeBoolean(orderPreferenceType.areaPreference));
        return outBuf;
    }

    // stock order (OrderShortInfoType): OrderId orderId, date pickupDate, address address, u8 state, string pickupNote, double price, list<order preference> preferences, date dueDate, u8 priority, u8 paymentStatus, short count, string vehicleInfo, string extraInfo
    public static OrderShortInfoType readOrderShortInfo(ByteQueue inBuf) throws MessageParseException {
        // A nested order id, a whole address record and a counted preference list sit in the
        // middle of this record. The fields after the list are found only if every preference was
        // fully consumed.
        OrderShortInfoType orderShortInfoType = new OrderShortInfoType();
        orderShortInfoType.orderId = readOrderId(inBuf);
        orderShortInfoType.pickupDate = readDate(inBuf);
        orderShortInfoType.address = readOrderAddress(inBuf);
        orderShortInfoType.state = readByte(inBuf);
        orderShortInfoType.pickupNote = readString(inBuf);
        orderShortInfoType.price = readDouble(inBuf);
        // The count comes from readShort. A count of zero skips straight to dueDate, and each
        // counted entry is a whole order preference record.
        int size = readShort(inBuf);
        for (int i = 0; i < size; i++) {
            orderShortInfoType.preferences.add(readOrderPreference(inBuf));
        }
        orderShortInfoType.dueDate = readDate(inBuf);
        orderShortInfoType.priority = readByte(inBuf);
        orderShortInfoType.paymentStatus = readByte(inBuf);
        orderShortInfoType.count = readShort(inBuf);
        orderShortInfoType.vehicleInfo = readString(inBuf);
        orderShortInfoType.extraInfo = readString(inBuf);
        return orderShortInfoType;
    }

    public static ByteQueue writeOrderShortInfo(OrderShortInfoType orderShortInfoType) {
        // Both pickupDate and dueDate must be non-null because encodeDate calls getTime on them.
        ByteQueue outBuf = new ByteQueue();
        outBuf.append(writeOrderId(orderShortInfoType.orderId));
        outBuf.append(encodeDate(orderShortInfoType.pickupDate));
        outBuf.append(writeOrderAddress(orderShortInfoType.address));
        outBuf.append(encodeByte(orderShortInfoType.state));
        outBuf.append(encodeString(orderShortInfoType.pickupNote));
        outBuf.append(encodeDouble(orderShortInfoType.price));
        // The size goes through encodeShort, which keeps only the low 16 bits, so the list must
        // stay at or below 65535 entries: 65536 entries would be announced as a count of 0 while
        // all of them are still appended.
        outBuf.append(encodeShort(orderShortInfoType.preferences.size()));
        for (OrderPreferenceType preference : orderShortInfoType.preferences) {
            outBuf.append(writeOrderPreference(preference));
        }
        outBuf.append(encodeDate(orderShortInfoType.dueDate));
        outBuf.append(encodeByte(orderShortInfoType.priority));
        outBuf.append(encodeByte(orderShortInfoType.paymentStatus));
        outBuf.append(encodeShort(orderShortInfoType.count));
        outBuf.append(encodeString(orderShortInfoType.vehicleInfo));
        outBuf.append(encodeString(orderShortInfoType.extraInfo));
        return outBuf;
    }

    // order summary (OrderSummaryType): int pendingCount (distance, m), short completedCount (time, s)
    public static OrderSummaryType readOrderSummary(ByteQueue inBuf) throws MessageParseException {
        // A fixed six-byte record: four bytes for pendingCount, then two for completedCount.
        OrderSummaryType orderSummaryType = new OrderSummaryType();
        orderSummaryType.pendingCount = readInt(inBuf);
        orderSummaryType.completedCount = readShort(inBuf);
        return orderSummaryType;
    }

    public static ByteQueue writeOrderSummary(OrderSummaryType orderSummaryType) {
        // Writes the int first and the short second, matching the reader's widths.
        ByteQueue outBuf = new ByteQueue();
        outBuf.append(encodeInt(orderSummaryType.pendingCount));
        outBuf.append(encodeShort(orderSummaryType.completedCount));
        return outBuf;
    }

    // order (OrderType): OrderId orderId, date riseDate, date pickupDate, address from, address to, u8 state, string customerName, string phoneNumber, string orderComment, string customerCompanyName, string addressComment, string voucherData, string qrcode, string ref1, bool invoiceIsCashless, u8 paymentMethod, string espagoClientId, string ref2, int invoiceId, string discountKey, string taximeterSetup, double fixedPrice, double price, int fixedPriceDistance, int fixedPriceTime, short priceType, short waitTime, string customerComment, u8 priority, string sourceEmaName, list<order preference> preferences, list<via> vias, list<via passenger> viaPassengers, list<address> viaSimples, u8 source, string customerEmail, string phoneNumberSecondary, string workerId, short customerOrdersCount, short customerBadOrdersCount, short customerOkOrdersCount, u8 taxisQuantity, u8 driverPriority, bool customerInCar, string voucherOrigin, bool isTermReserved, double estimatedPrice, double calculatedPrice, double extraCharge, double baseRate, double tariffRate, double surcharge, double priceBeforeDiscount, double discountPrice, double discountValue, u8 discountType, u8 selection, u8 notification, u8 waitState, date lastUpdate, date lastSync, u8 deliveryPaymentMethod, double deliveryPrice
    public static OrderType readOrder(ByteQueue inBuf) throws MessageParseException {
        // Reads dozens of fields strictly in order, including two address records and four counted
        // lists. The record has no length prefix, so its end is known only after every field has
        // been parsed.
        OrderType orderType = new OrderType();
        orderType.orderId = readOrderId(inBuf);
        orderType.riseDate = readDate(inBuf);
        orderType.pickupDate = readDate(inBuf);
        orderType.from = readOrderAddress(inBuf);
        orderType.to = readOrderAddress(inBuf);
        orderType.state = readByte(inBuf);
        orderType.customerName = readString(inBuf);
        orderType.phoneNumber = readString(inBuf);
        orderType.orderComment = readString(inBuf);
        orderType.customerCompanyName = readString(inBuf);
        orderType.addressComment = readString(inBuf);
        orderType.voucherData = readString(inBuf);
        orderType.qrcode = readString(inBuf);
        orderType.ref1 = readString(inBuf);
        orderType.invoiceIsCashless = readBoolean(inBuf);
        orderType.paymentMethod = readByte(inBuf);
        orderType.espagoClientId = readString(inBuf);
        orderType.ref2 = readString(inBuf);
        orderType.invoiceId = readInt(inBuf);
        orderType.discountKey = readString(inBuf);
        orderType.taximeterSetup = readString(inBuf);
        orderType.fixedPrice = readDouble(inBuf);
        orderType.price = readDouble(inBuf);
        orderType.fixedPriceDistance = readInt(inBuf);
        orderType.fixedPriceTime = readInt(inBuf);
        orderType.priceType = readShort(inBuf);
        orderType.waitTime = readShort(inBuf);
        orderType.customerComment = readString(inBuf);
        orderType.priority = readByte(inBuf);
        orderType.sourceEmaName = readString(inBuf);
        // Four lists follow one after another, each a readShort count and then that many records:
        // preferences, vias, via passengers and plain addresses. A wrong count in any of them
        // shifts every later read in the record.
        int preferencesCount = readShort(inBuf);
        for (int i = 0; i < preferencesCount; i++) {
            orderType.preferences.add(readOrderPreference(inBuf));
        }
        int viasCount = readShort(inBuf);
        for (int i = 0; i < viasCount; i++) {
            orderType.vias.add(readVia(inBuf));
        }
        int viaPassengersCount = readShort(inBuf);
        for (int i = 0; i < viaPassengersCount; i++) {
            orderType.viaPassengers.add(readViaPassenger(inBuf));
        }
        int viaSimplesCount = readShort(inBuf);
        for (int i = 0; i < viaSimplesCount; i++) {
            orderType.viaSimples.add(readOrderAddress(inBuf));
        }
        // Scalar fields resume right after the last list item, so this byte is found only if the
        // plain addresses were fully consumed.
        orderType.source = readByte(inBuf);
        orderType.customerEmail = readString(inBuf);
        orderType.phoneNumberSecondary = readString(inBuf);
        orderType.workerId = readString(inBuf);
        // Three two-byte counters in a row, so each must fit the short range the reader allows.
        orderType.customerOrdersCount = readShort(inBuf);
        orderType.customerBadOrdersCount = readShort(inBuf);
        orderType.customerOkOrdersCount = readShort(inBuf);
        orderType.taxisQuantity = readByte(inBuf);
        orderType.driverPriority = readByte(inBuf);
        orderType.customerInCar = readBoolean(inBuf);
        orderType.voucherOrigin = readString(inBuf);
        orderType.isTermReserved = readBoolean(inBuf);
        // Nine doubles follow in a row, eight bytes each, for 72 bytes of prices and rates.
        orderType.estimatedPrice = readDouble(inBuf);
        orderType.calculatedPrice = readDouble(inBuf);
        orderType.extraCharge = readDouble(inBuf);
        orderType.baseRate = readDouble(inBuf);
        orderType.tariffRate = readDouble(inBuf);
        orderType.surcharge = readDouble(inBuf);
        orderType.priceBeforeDiscount = readDouble(inBuf);
        orderType.discountPrice = readDouble(inBuf);
        orderType.discountValue = readDouble(inBuf);
        // Four single-byte codes; each writer value keeps only its low eight bits.
        orderType.discountType = readByte(inBuf);
        orderType.selection = readByte(inBuf);
        orderType.notification = readByte(inBuf);
        orderType.waitState = readByte(inBuf);
        // Two dates at eight bytes each, then the delivery byte and the final double.
        orderType.lastUpdate = readDate(inBuf);
        orderType.lastSync = readDate(inBuf);
        orderType.deliveryPaymentMethod = readByte(inBuf);
        orderType.deliveryPrice = readDouble(inBuf);
        return orderType;
    }

    /**
     * Mirrors readOrder field by field; each list goes out as its two-byte count and the items.
     */
    public static ByteQueue writeOrder(OrderType orderType) {
        ByteQueue outBuf = new ByteQueue();
        // Every date field written here (riseDate, pickupDate, lastUpdate and lastSync) must be
        // non-null because encodeDate calls getTime. The from and to addresses must be present for
        // writeOrderAddress to read their fields.
        outBuf.append(writeOrderId(orderType.orderId));
        outBuf.append(encodeDate(orderType.riseDate));
        outBuf.append(encodeDate(orderType.pickupDate));
        outBuf.append(writeOrderAddress(orderType.from));
        outBuf.append(writeOrderAddress(orderType.to));
        outBuf.append(encodeByte(orderType.state));
        outBuf.append(encodeString(orderType.customerName));
        outBuf.append(encodeString(orderType.phoneNumber));
        outBuf.append(encodeString(orderType.orderComment));
        outBuf.append(encodeString(orderType.customerCompanyName));
        outBuf.append(encodeString(orderType.addressComment));
        outBuf.append(encodeString(orderType.voucherData));
        outBuf.append(encodeString(orderType.qrcode));
        outBuf.append(encodeString(orderType.ref1));
        outBuf.append(encodeBoolean(orderType.invoiceIsCashless));
        outBuf.append(encodeByte(orderType.paymentMethod));
        outBuf.append(encodeString(orderType.espagoClientId));
        outBuf.append(encodeString(orderType.ref2));
        outBuf.append(encodeInt(orderType.invoiceId));
        outBuf.append(encodeString(orderType.discountKey));
        outBuf.append(encodeString(orderType.taximeterSetup));
        outBuf.append(encodeDouble(orderType.fixedPrice));
        outBuf.append(encodeDouble(orderType.price));
        outBuf.append(encodeInt(orderType.fixedPriceDistance));
        outBuf.append(encodeInt(orderType.fixedPriceTime));
        outBuf.append(encodeShort(orderType.priceType));
        outBuf.append(encodeShort(orderType.waitTime));
        outBuf.append(encodeString(orderType.customerComment));
        outBuf.append(encodeByte(orderType.priority));
        outBuf.append(encodeString(orderType.sourceEmaName));
        // Each list count comes from size() through encodeShort, so every list must stay at or
        // below 65535 items or its count wraps.
        outBuf.append(encodeShort(orderType.preferences.size()));
        for (OrderPreferenceType item : orderType.preferences) {
            outBuf.append(writeOrderPreference(item));
        }
        outBuf.append(encodeShort(orderType.vias.size()));
        for (ViaType item : orderType.vias) {
            outBuf.append(writeVia(item));
        }
        outBuf.append(encodeShort(orderType.viaPassengers.size()));
        for (ViaPassengerType item : orderType.viaPassengers) {
            outBuf.append(writeViaPassenger(item));
        }
        outBuf.append(encodeShort(orderType.viaSimples.size()));
        for (OrderAddressType item : orderType.viaSimples) {
            outBuf.append(writeOrderAddress(item));
        }
        outBuf.append(encodeByte(orderType.source));
        outBuf.append(encodeString(orderType.customerEmail));
        outBuf.append(encodeString(orderType.phoneNumberSecondary));
        outBuf.append(encodeString(orderType.workerId));
        outBuf.append(encodeShort(orderType.customerOrdersCount));
        outBuf.append(encodeShort(orderType.customerBadOrdersCount));
        outBuf.append(encodeShort(orderType.customerOkOrdersCount));
        outBuf.append(encodeByte(orderType.taxisQuantity));
        outBuf.append(encodeByte(orderType.driverPriority));
        outBuf.append(encodeBoolean(orderType.customerInCar));
        outBuf.append(encodeString(orderType.voucherOrigin));
        outBuf.append(encodeBoolean(orderType.isTermReserved));
        outBuf.append(encodeDouble(orderType.estimatedPrice));
        outBuf.append(encodeDouble(orderType.calculatedPrice));
        outBuf.append(encodeDouble(orderType.extraCharge));
        outBuf.append(encodeDouble(orderType.baseRate));
        outBuf.append(encodeDouble(orderType.tariffRate));
        outBuf.append(encodeDouble(orderType.surcharge));
        outBuf.append(encodeDouble(orderType.priceBeforeDiscount));
        outBuf.append(encodeDouble(orderType.discountPrice));
        outBuf.append(encodeDouble(orderType.discountValue));
        outBuf.append(encodeByte(orderType.discountType));
        outBuf.append(encodeByte(orderType.selection));
        outBuf.append(encodeByte(orderType.notification));
        outBuf.append(encodeByte(orderType.waitState));
        outBuf.append(encodeDate(orderType.lastUpdate));
        outBuf.append(encodeDate(orderType.lastSync));
        outBuf.append(encodeByte(orderType.deliveryPaymentMethod));
        outBuf.append(encodeDouble(orderType.deliveryPrice));
        return outBuf;
    }

    // questionnaire (QuestionnaireType): int questionnaireId, short status, date startDate, date endDate, string title, u8 scale
    public static QuestionnaireType readQuestionnaire(ByteQueue inBuf) throws MessageParseException {
        // With an empty title the record takes 4+2+8+8+2+1 = 25 bytes.
        QuestionnaireType questionnaireType = new QuestionnaireType();
        questionnaireType.questionnaireId = readInt(inBuf);
        questionnaireType.status = readShort(inBuf);
        questionnaireType.startDate = readDate(inBuf);
        questionnaireType.endDate = readDate(inBuf);
        questionnaireType.title = readString(inBuf);
        questionnaireType.scale = readByte(inBuf);
        return questionnaireType;
    }

    public static ByteQueue writeQuestionnaire(QuestionnaireType questionnaireType) {
        // Both dates must be non-null because encodeDate calls getTime.
        ByteQueue outBuf = new ByteQueue();
        outBuf.append(encodeInt(questionnaireType.questionnaireId));
        outBuf.append(encodeShort(questionnaireType.status));
        outBuf.append(encodeDate(questionnaireType.startDate));
        outBuf.append(encodeDate(questionnaireType.endDate));
        outBuf.append(encodeString(questionnaireType.title));
        outBuf.append(encodeByte(questionnaireType.scale));
        return outBuf;
    }

    // shift (ShiftRecord): long id, date startTime, date endTime, short stopCount (taxis assigned), short rideCount (taxi limit), bool closed
    public static ShiftRecord readScheduleEntry(ByteQueue inBuf) throws MessageParseException {
        // Has no strings or lists, so it is always 8+8+8+2+2+1 = 29 bytes.
        ShiftRecord shiftRecord = new ShiftRecord();
        shiftRecord.id = readLong(inBuf);
        shiftRecord.startTime = readDate(inBuf);
        shiftRecord.endTime = readDate(inBuf);
        shiftRecord.stopCount = readShort(inBuf);
        shiftRecord.rideCount = readShort(inBuf);
        shiftRecord.closed = readBoolean(inBuf);
        return shiftRecord;
    }

    public static ByteQueue writeScheduleEntry(ShiftRecord shiftRecord) {
        // Writes a fixed 29 bytes; startTime and endTime must be non-null for encodeDate.
        ByteQueue outBuf = new ByteQueue();
        outBuf.append(encodeLong(shiftRecord.id));
        outBuf.append(encodeDate(shiftRecord.startTime));
        outBuf.append(encodeDate(shiftRecord.endTime));
        outBuf.append(encodeShort(shiftRecord.stopCount));
        outBuf.append(encodeShort(shiftRecord.rideCount));
        outBuf.append(encodeBoolean(shiftRecord.closed));
        return outBuf;
    }

    public static int readShort(ByteQueue inBuf) throws MessageParseException {
        // Checks that both bytes are present before polling either one, so a short queue is left
        // untouched.
        if (inBuf.size() < 2) {
            throw new MessageParseException();
        }
        // The high byte is multiplied by 256 and the low byte is added: polls of 1 then 2 give
        // 258. Java evaluates the operands left to right, so the first poll is always the high
        // byte. If poll yields 0 to 255, the result is never negative.
        return (inBuf.poll() * 256) + inBuf.poll();
    }

    public static ByteQueue encodeShort(int i) {
        // writeShort writes the low 16 bits, high byte first, so an int outside 0 to 65535 loses
        // its upper bits: 70000 is written as 4464, and -1 as FF FF, which readShort returns as
        // 65535 if poll yields unsigned bytes.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeShort(i);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ByteQueue(byteArrayOutputStream.toByteArray());
    }


    // coded text (KeyValue): short code (becomes key as decimal text), string value
    public static KeyValue readCodedString(ByteQueue inBuf) throws MessageParseException {
        // The numeric code is turned into decimal text, so 258 on the wire becomes the key "258".
        KeyValue keyValue = new KeyValue();
        keyValue.key = Integer.toString(readShort(inBuf));
        keyValue.value = readString(inBuf);
        return keyValue;
    }

    public static ByteQueue writeCodedString(KeyValue keyValue) {
        ByteQueue outBuf = new ByteQueue();
        // Integer.parseInt needs the key to be decimal text, and any other key throws
        // NumberFormatException, which is not caught here. A parsed value above 65535 keeps only
        // its low 16 bits, so "70000" goes out as 4464.
        outBuf.append(encodeShort(Integer.parseInt(keyValue.key)));
        outBuf.append(encodeString(keyValue.value));
        return outBuf;
    }

    // Two-byte length followed by UTF-8 bytes
    public static String readString(ByteQueue inBuf) throws MessageParseException {
        // The length is a byte count, not a character count: "é" is two bytes in UTF-8, so its
        // length field is 2. A length of 0 gives an empty string.
        int size = readShort(inBuf);
        byte[] bArr = new byte[size];
        // Bytes are taken one at a time through readByte, so a declared length larger than what
        // remains throws part way through, with the earlier bytes already taken.
        for (int i = 0; i < size; i++) {
            bArr[i] = (byte) readByte(inBuf);
        }
        try {
            // UTF-8 is a charset every Java platform must support, so the catch below does not run
            // in practice.
            return new String(bArr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return String.valueOf(bArr);
        }
    }

    public static ByteQueue encodeString(String str) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // writeUTF writes a two-byte byte count and then the encoded text, which is the shape
            // readString expects. An encoded length above 65535 makes writeUTF throw
            // UTFDataFormatException before it writes anything.
            dataOutputStream.writeUTF(str);
        } catch (IOException e) {
            // That exception is an IOException, so it lands here and is only printed, and the
            // returned queue holds whatever reached the stream.
            e.printStackTrace();
        }
        return new ByteQueue(byteArrayOutputStream.toByteArray());
    }


    // taxi base info (TaxiBaseInfoType): short infoId (taxi number), taxi driver driver, string plateNumber, string label, bool online, bool busy, list<preference> preferences, list<taxi driver> drivers, string brand, string car, string color, int version, short seats, short luggage, bool wheelchairAccess, bool petsAllowed, bool smoking, string note, string extraOne, string extraTwo, string baseCode, bool orderReserved, bool externalFleet, bool billsEnabled, bool billHistoryAllowed
    public static TaxiBaseInfoType readTaxiBaseInfo(ByteQueue inBuf) throws MessageParseException {
        // Besides the single driver, this record holds a preference list and a driver list, and
        // each driver carries its own preference list, so its size depends on several nested
        // counts.
        TaxiBaseInfoType taxiBaseInfoType = new TaxiBaseInfoType();
        taxiBaseInfoType.infoId = readShort(inBuf);
        // The driver block, including its own preference list, sits between infoId and
        // plateNumber, so its variable length shifts everything after it.
        taxiBaseInfoType.driver = readTaxiDriver(inBuf);
        taxiBaseInfoType.plateNumber = readString(inBuf);
        taxiBaseInfoType.label = readString(inBuf);
        taxiBaseInfoType.online = readBoolean(inBuf);
        taxiBaseInfoType.busy = readBoolean(inBuf);
        // A two-byte count followed by full preference records, the same form used inside each
        // driver.
        int size = readShort(inBuf);
        for (int i = 0; i < size; i++) {
            taxiBaseInfoType.preferences.add(readMyPreference(inBuf));
        }
        // Every driver in this list uses the same readTaxiDriver layout as the single driver read
        // above.
        int size2 = readShort(inBuf);
        for (int i2 = 0; i2 < size2; i2++) {
            taxiBaseInfoType.drivers.add(readTaxiDriver(inBuf));
        }
        taxiBaseInfoType.brand = readString(inBuf);
        taxiBaseInfoType.car = readString(inBuf);
        taxiBaseInfoType.color = readString(inBuf);
        // The version is a four-byte int, unlike the two-byte seat and luggage counts that follow.
        taxiBaseInfoType.version = readInt(inBuf);
        taxiBaseInfoType.seats = readShort(inBuf);
        taxiBaseInfoType.luggage = readShort(inBuf);
        taxiBaseInfoType.wheelchairAccess = readBoolean(inBuf);
        taxiBaseInfoType.petsAllowed = readBoolean(inBuf);
        taxiBaseInfoType.smoking = readBoolean(inBuf);
        taxiBaseInfoType.note = readString(inBuf);
        taxiBaseInfoType.extraOne = readString(inBuf);
        taxiBaseInfoType.extraTwo = readString(inBuf);
        taxiBaseInfoType.baseCode = readString(inBuf);
        // Four trailing one-byte flags end the record, so the last four bytes of a taxi base info
        // are always these booleans.
        taxiBaseInfoType.orderReserved = readBoolean(inBuf);
        taxiBaseInfoType.externalFleet = readBoolean(inBuf);
        taxiBaseInfoType.billsEnabled = readBoolean(inBuf);
        taxiBaseInfoType.billHistoryAllowed = readBoolean(inBuf);
        return taxiBaseInfoType;
    }

    public static ByteQueue writeTaxiBaseInfo(TaxiBaseInfoType taxiBaseInfoType) {
        ByteQueue outBuf = new ByteQueue();
        // The driver must be non-null because writeTaxiDriver reads its fields; both list counts
        // are written before their items, as the reader expects.
        outBuf.append(encodeShort(taxiBaseInfoType.infoId));
        outBuf.append(writeTaxiDriver(taxiBaseInfoType.driver));
        outBuf.append(encodeString(taxiBaseInfoType.plateNumber));
        outBuf.append(encodeString(taxiBaseInfoType.label));
        outBuf.append(encodeBoolean(taxiBaseInfoType.online));
        outBuf.append(encodeBoolean(taxiBaseInfoType.busy));
        outBuf.append(encodeShort(taxiBaseInfoType.preferences.size()));
        for (MyPreferenceType preference : taxiBaseInfoType.preferences) {
            outBuf.append(writeMyPreference(preference));
        }
        outBuf.append(encodeShort(taxiBaseInfoType.drivers.size()));
        for (TaxiDriverType driver : taxiBaseInfoType.drivers) {
            outBuf.append(writeTaxiDriver(driver));
        }
        outBuf.append(encodeString(taxiBaseInfoType.brand));
        outBuf.append(encodeString(taxiBaseInfoType.car));
        outBuf.append(encodeString(taxiBaseInfoType.color));
        outBuf.append(encodeInt(taxiBaseInfoType.version));
        outBuf.append(encodeShort(taxiBaseInfoType.seats));
        outBuf.append(encodeShort(taxiBaseInfoType.luggage));
        outBuf.append(encodeBoolean(taxiBaseInfoType.wheelchairAccess));
        outBuf.append(encodeBoolean(taxiBaseInfoType.petsAllowed));
        outBuf.append(encodeBoolean(taxiBaseInfoType.smoking));
        outBuf.append(encodeString(taxiBaseInfoType.note));
        outBuf.append(encodeString(taxiBaseInfoType.extraOne));
        outBuf.append(encodeString(taxiBaseInfoType.extraTwo));
        outBuf.append(encodeString(taxiBaseInfoType.baseCode));
        outBuf.append(encodeBoolean(taxiBaseInfoType.orderReserved));
        outBuf.append(encodeBoolean(taxiBaseInfoType.externalFleet));
        outBuf.append(encodeBoolean(taxiBaseInfoType.billsEnabled));
        outBuf.append(encodeBoolean(taxiBaseInfoType.billHistoryAllowed));
        return outBuf;
    }

    // blocked taxi (BlockedTaxiType): short number, date blockedSince, string note, string suffix
    public static BlockedTaxiType readBlockedTaxi(ByteQueue inBuf) throws MessageParseException {
        // With empty strings the record takes 2+8+2+2 = 14 bytes.
        BlockedTaxiType blockedTaxiType = new BlockedTaxiType();
        blockedTaxiType.number = readShort(inBuf);
        blockedTaxiType.blockedSince = readDate(inBuf);
        blockedTaxiType.note = readString(inBuf);
        blockedTaxiType.suffix = readString(inBuf);
        return blockedTaxiType;
    }

    public static ByteQueue writeBlockedTaxi(BlockedTaxiType blockedTaxiType) {
        ByteQueue outBuf = new ByteQueue();
        // blockedSince must be non-null because encodeDate calls getTime.
        outBuf.append(encodeShort(blockedTaxiType.number));
        outBuf.append(encodeDate(blockedTaxiType.blockedSince));
        outBuf.append(encodeString(blockedTaxiType.note));
        outBuf.append(encodeString(blockedTaxiType.suffix));
        return outBuf;
    }

    // taxi driver (TaxiDriverType): int id, string firstName, string lastName, string phoneNumber, string login, string licenseNumber, string email, list<preference> preferences
    public static TaxiDriverType readTaxiDriver(ByteQueue inBuf) throws MessageParseException {
        // Six strings follow the four-byte id, so with all of them empty and no preferences a
        // driver takes 4+6*2+2 = 18 bytes.
        TaxiDriverType taxiDriverType = new TaxiDriverType();
        taxiDriverType.id = readInt(inBuf);
        taxiDriverType.firstName = readString(inBuf);
        taxiDriverType.lastName = readString(inBuf);
        taxiDriverType.phoneNumber = readString(inBuf);
        taxiDriverType.login = readString(inBuf);
        taxiDriverType.licenseNumber = readString(inBuf);
        taxiDriverType.email = readString(inBuf);
        // The preference count is two bytes, and each entry is a full driver preference record.
        int size = readShort(inBuf);
        for (int i = 0; i < size; i++) {
            taxiDriverType.preferences.add(readMyPreference(inBuf));
        }
        return taxiDriverType;
    }

    public static ByteQueue writeTaxiDriver(TaxiDriverType taxiDriverType) {
        ByteQueue outBuf = new ByteQueue();
        outBuf.append(encodeInt(taxiDriverType.id));
        outBuf.append(encodeString(taxiDriverType.firstName));
        outBuf.append(encodeString(taxiDriverType.lastName));
        outBuf.append(encodeString(taxiDriverType.phoneNumber));
        outBuf.append(encodeString(taxiDriverType.login));
        outBuf.append(encodeString(taxiDriverType.licenseNumber));
        outBuf.append(encodeString(taxiDriverType.email));
        // The preference count is written from size() through encodeShort, so a driver can carry
        // at most 65535 preferences before the count wraps.
        outBuf.append(encodeShort(taxiDriverType.preferences.size()));
        for (MyPreferenceType preference : taxiDriverType.preferences) {
            outBuf.append(writeMyPreference(preference));
        }
        return outBuf;
    }

    // taxi short info (TaxiShortInfoType): short number, u8 group (taxi state), short colorRed (area id, 255 none), string suffix, short colorGreen (stand id, 65535 none), u8 alpha (destination area id, 255 = none), u8 sortOrder (area named beside the number when alpha != 255), bool hasSuffix (bad order)
    public static TaxiShortInfoType readTaxiShortInfo(ByteQueue inBuf) throws MessageParseException {
        // Widths are mixed: number, colorRed and colorGreen are two bytes, while group, alpha and
        // sortOrder are one. Reading any of them with the wrong width shifts the suffix string and
        // every field after it. With an empty suffix the record takes 2+1+2+2+2+1+1+1 = 12 bytes.
        TaxiShortInfoType taxiShortInfoType = new TaxiShortInfoType();
        taxiShortInfoType.number = readShort(inBuf);
        taxiShortInfoType.group = readByte(inBuf);
        taxiShortInfoType.colorRed = readShort(inBuf);
        taxiShortInfoType.suffix = readString(inBuf);
        taxiShortInfoType.colorGreen = readShort(inBuf);
        taxiShortInfoType.alpha = readByte(inBuf);
        taxiShortInfoType.sortOrder = readByte(inBuf);
        taxiShortInfoType.hasSuffix = readBoolean(inBuf);
        return taxiShortInfoType;
    }

    public static ByteQueue writeTaxiShortInfo(TaxiShortInfoType taxiShortInfoType) {
        // The byte-wide fields go through encodeByte and the short fields through encodeShort,
        // matching the reader's widths field by field.
        ByteQueue outBuf = new ByteQueue();
        outBuf.append(encodeShort(taxiShortInfoType.number));
        outBuf.append(encodeByte(taxiShortInfoType.group));
        outBuf.append(encodeShort(taxiShortInfoType.colorRed));
        outBuf.append(encodeString(taxiShortInfoType.suffix));
        outBuf.append(encodeShort(taxiShortInfoType.colorGreen));
        outBuf.append(encodeByte(taxiShortInfoType.alpha));
        outBuf.append(encodeByte(taxiShortInfoType.sortOrder));
        outBuf.append(encodeBoolean(taxiShortInfoType.hasSuffix));
        return outBuf;
    }

    // area contour (LatLngPath): u8 sequence (area id), list<double lat, double lng> points
    public static LatLngPath readPolygon(ByteQueue inBuf) throws MessageParseException {
        // Each point is 16 bytes, so a contour of 4 points takes 1+2+4*16 = 67 bytes.
        LatLngPath latLngPath = new LatLngPath();
        latLngPath.sequence = readByte(inBuf);
        int size = readShort(inBuf);
        for (int i = 0; i < size; i++) {
            // Java evaluates constructor arguments left to right, so the first double read is the
            // latitude and the second is the longitude.
            latLngPath.points.add(new LatLng(readDouble(inBuf), readDouble(inBuf)));
        }
        return latLngPath;
    }

    public static ByteQueue writePolygon(LatLngPath latLngPath) {
        ByteQueue outBuf = new ByteQueue();
        outBuf.append(encodeByte(latLngPath.sequence));
        outBuf.append(encodeShort(latLngPath.points.size()));
        // Each point is written as latitude then longitude, the order readPolygon passes to the
        // LatLng constructor.
        for (LatLng point : latLngPath.points) {
            outBuf.append(encodeDouble(point.getLatitude()));
            outBuf.append(encodeDouble(point.getLongitude()));
        }
        return outBuf;
    }

    // taxi info (TaxiInfoType): taxi short info vehicle, date createdAt (state since), date updatedAt (position time), double latitude, double longitude, date lastSeen, short rating (speed, km/h), short capacity (break minutes)
    public static TaxiInfoType readTaxiInfo(ByteQueue inBuf) throws MessageParseException {
        // The nested short info comes first and has a variable length because of its suffix
        // string, so the dates that follow start wherever that string ends.
        TaxiInfoType taxiInfoType = new TaxiInfoType();
        taxiInfoType.vehicle = readTaxiShortInfo(inBuf);
        taxiInfoType.createdAt = readDate(inBuf);
        taxiInfoType.updatedAt = readDate(inBuf);
        taxiInfoType.latitude = readDouble(inBuf);
        taxiInfoType.longitude = readDouble(inBuf);
        taxiInfoType.lastSeen = readDate(inBuf);
        taxiInfoType.rating = readShort(inBuf);
        taxiInfoType.capacity = readShort(inBuf);
        return taxiInfoType;
    }

    public static ByteQueue writeTaxiInfo(TaxiInfoType taxiInfoType) {
        // vehicle must be non-null for writeTaxiShortInfo, and all three dates must be non-null
        // for encodeDate.
        ByteQueue outBuf = new ByteQueue();
        outBuf.append(writeTaxiShortInfo(taxiInfoType.vehicle));
        outBuf.append(encodeDate(taxiInfoType.createdAt));
        outBuf.append(encodeDate(taxiInfoType.updatedAt));
        outBuf.append(encodeDouble(taxiInfoType.latitude));
        outBuf.append(encodeDouble(taxiInfoType.longitude));
        outBuf.append(encodeDate(taxiInfoType.lastSeen));
        outBuf.append(encodeShort(taxiInfoType.rating));
        outBuf.append(encodeShort(taxiInfoType.capacity));
        return outBuf;
    }

    // area info (AreaInfoType): list<u8> zoneIds, list<taxi info> taxis, short freeCount, short occupiedCount, short totalCount, bool enabled
    public static AreaInfoType readAreaInfo(ByteQueue inBuf) throws MessageParseException {
        AreaInfoType areaInfoType = new AreaInfoType();
        int size = readShort(inBuf);
        for (int i = 0; i < size; i++) {
            // Each zone id is a single byte, boxed with Integer.valueOf before it is added.
            areaInfoType.zoneIds.add(Integer.valueOf(readByte(inBuf)));
        }
        int size2 = readShort(inBuf);
        for (int i2 = 0; i2 < size2; i2++) {
            // Every taxi entry is a full taxi info record, with its nested short info, read in
            // wire order.
            TaxiInfoType readTaxiInfo = readTaxiInfo(inBuf);
            areaInfoType.taxis.add(readTaxiInfo);
        }
        areaInfoType.freeCount = readShort(inBuf);
        areaInfoType.occupiedCount = readShort(inBuf);
        areaInfoType.totalCount = readShort(inBuf);
        areaInfoType.enabled = readBoolean(inBuf);
        return areaInfoType;
    }

    public static ByteQueue writeAreaInfo(AreaInfoType areaInfoType) {
        ByteQueue outBuf = new ByteQueue();
        outBuf.append(encodeShort(areaInfoType.zoneIds.size()));
        // Each zone id goes through encodeByte, which keeps only the low eight bits, so ids must
        // lie in 0 to 255 to survive the round trip: 256 would arrive as 0.
        for (int zoneId : areaInfoType.zoneIds) {
            outBuf.append(encodeByte(zoneId));
        }
        outBuf.append(encodeShort(areaInfoType.taxis.size()));
        for (TaxiInfoType taxi : areaInfoType.taxis) {
            outBuf.append(writeTaxiInfo(taxi));
        }
        outBuf.append(encodeShort(areaInfoType.freeCount));
        outBuf.append(encodeShort(areaInfoType.occupiedCount));
        outBuf.append(encodeShort(areaInfoType.totalCount));
        outBuf.append(encodeBoolean(areaInfoType.enabled));
        return outBuf;
    }

    // taxi position (TaxiPositionType): short index (taxi number), double lat, double lng, u8 accuracy (taxi state), string label
    public static TaxiPositionType readTaxiPosition(ByteQueue inBuf) throws MessageParseException {
        // With an empty label the record takes 2+8+8+1+2 = 21 bytes.
        TaxiPositionType taxiPositionType = new TaxiPositionType();
        taxiPositionType.index = readShort(inBuf);
        taxiPositionType.lat = readDouble(inBuf);
        taxiPositionType.lng = readDouble(inBuf);
        taxiPositionType.accuracy = readByte(inBuf);
        taxiPositionType.label = readString(inBuf);
        return taxiPositionType;
    }

    public static ByteQueue writeTaxiPosition(TaxiPositionType taxiPositionType) {
        // Writes the two-byte index, the two coordinates, one byte and the string, in the same
        // order the reader takes them.
        ByteQueue outBuf = new ByteQueue();
        outBuf.append(encodeShort(taxiPositionType.index));
        outBuf.append(encodeDouble(taxiPositionType.lat));
        outBuf.append(encodeDouble(taxiPositionType.lng));
        outBuf.append(encodeByte(taxiPositionType.accuracy));
        outBuf.append(encodeString(taxiPositionType.label));
        return outBuf;
    }

    // named text (KeyValue): short key (becomes decimal text), string value
    public static KeyValue readNamedString(ByteQueue inBuf) throws MessageParseException {
        // This record is identical on the wire to the coded-text record, so the bytes alone cannot
        // tell the two apart; the caller decides which one it expects.
        KeyValue keyValue = new KeyValue();
        keyValue.key = Integer.toString(readShort(inBuf));
        keyValue.value = readString(inBuf);
        return keyValue;
    }

    public static ByteQueue writeNamedString(KeyValue keyValue) {
        ByteQueue outBuf = new ByteQueue();
        // Integer.parseInt needs a decimal key and throws NumberFormatException otherwise, and
        // values above 65535 keep only their low 16 bits.
        outBuf.append(encodeShort(Integer.parseInt(keyValue.key)));
        outBuf.append(encodeString(keyValue.value));
        return outBuf;
    }

    // text message (TextMessageType): int messageId, short senderId, short recipientId, date date, string text, bool read, bool visible, bool delivered
    public static TextMessageType readTextMessage(ByteQueue inBuf) throws MessageParseException {
        // With empty text the record takes 4+2+2+8+2+1+1+1 = 21 bytes.
        TextMessageType textMessageType = new TextMessageType();
        textMessageType.messageId = readInt(inBuf);
        textMessageType.senderId = readShort(inBuf);
        textMessageType.recipientId = readShort(inBuf);
        textMessageType.date = readDate(inBuf);
        textMessageType.text = readString(inBuf);
        textMessageType.read = readBoolean(inBuf);
        textMessageType.visible = readBoolean(inBuf);
        textMessageType.delivered = readBoolean(inBuf);
        return textMessageType;
    }

    // tariff zone list (ItemIdList): u8 count, u8 n, n x u8 ids
    public static ItemIdList readIntegerList(ByteQueue inBuf) throws MessageParseException {
        // Unlike every other list in this class, this one has a one-byte length, so it holds at
        // most 255 ids. The count field read first is a separate value and does not bound the
        // loop.
        ItemIdList itemIdList = new ItemIdList();
        itemIdList.count = readByte(inBuf);
        int readByte = readByte(inBuf);
        for (int i = 0; i < readByte; i++) {
            itemIdList.ids.add(Integer.valueOf(readByte(inBuf)));
        }
        return itemIdList;
    }

    public static ByteQueue writeIntegerList(ItemIdList itemIdList) {
        ByteQueue outBuf = new ByteQueue();
        outBuf.append(encodeByte(itemIdList.count));
        // ids.size() is written with encodeByte, so the list must hold at most 255 ids: 256 ids
        // give a length byte of 0 while all 256 ids are still appended.
        outBuf.append(encodeByte(itemIdList.ids.size()));
        for (int id : itemIdList.ids) {
            outBuf.append(encodeByte(id));
        }
        return outBuf;
    }

    /**
     * Mirrors readTextMessage, with two-byte sender and recipient ids.
     */
    public static ByteQueue writeTextMessage(TextMessageType textMessageType) {
        ByteQueue outBuf = new ByteQueue();
        // The date must be non-null because encodeDate calls getTime.
        outBuf.append(encodeInt(textMessageType.messageId));
        outBuf.append(encodeShort(textMessageType.senderId));
        outBuf.append(encodeShort(textMessageType.recipientId));
        outBuf.append(encodeDate(textMessageType.date));
        outBuf.append(encodeString(textMessageType.text));
        outBuf.append(encodeBoolean(textMessageType.read));
        outBuf.append(encodeBoolean(textMessageType.visible));
        outBuf.append(encodeBoolean(textMessageType.delivered));
        return outBuf;
    }

    // audio label (LabelCount): string label, short count, date (read and dropped)
    public static LabelCount readTitledCode(ByteQueue inBuf) throws MessageParseException {
        // With an empty label the record takes 2+2+8 = 12 bytes, including the trailing date that
        // is dropped.
        LabelCount labelCount = new LabelCount();
        labelCount.label = readString(inBuf);
        labelCount.count = readShort(inBuf);
        // The trailing date is read and ignored, but it must be consumed so that the next read
        // does not start inside it.
        readDate(inBuf);
        return labelCount;
    }

    public static ByteQueue writeTitledCode(LabelCount labelCount) {
        ByteQueue outBuf = new ByteQueue();
        outBuf.append(encodeString(labelCount.label));
        outBuf.append(encodeShort(labelCount.count));
        // The current time fills the date slot that readTitledCode drops, so two writes of the
        // same label and count give different bytes.
        outBuf.append(encodeDate(new Date()));
        return outBuf;
    }

    // via passenger (ViaPassengerType): long id, long sequence, long startPlaceId, long endPlaceId, date arrivalTime, date startTime, date endTime, string fullName, string phone, string note, string email
    public static ViaPassengerType readViaPassenger(ByteQueue inBuf) throws MessageParseException {
        // Four longs and three dates come first, 56 fixed bytes, so with all four strings empty
        // the record takes 64 bytes.
        ViaPassengerType viaPassengerType = new ViaPassengerType();
        viaPassengerType.id = readLong(inBuf);
        viaPassengerType.sequence = readLong(inBuf);
        viaPassengerType.startPlaceId = readLong(inBuf);
        viaPassengerType.endPlaceId = readLong(inBuf);
        viaPassengerType.arrivalTime = readDate(inBuf);
        viaPassengerType.startTime = readDate(inBuf);
        viaPassengerType.endTime = readDate(inBuf);
        viaPassengerType.fullName = readString(inBuf);
        viaPassengerType.phone = readString(inBuf);
        viaPassengerType.note = readString(inBuf);
        viaPassengerType.email = readString(inBuf);
        return viaPassengerType;
    }

    // bill history entry (BillHistoryType): date created, string addressFrom, string billNumber, double price, string addressTo, string customerPhoneNumber, string customerNip, string hash, bool partOfCollectiveInvoice
    public static BillHistoryType readBillHistory(ByteQueue inBuf) throws MessageParseException {
        // With all strings empty the record takes 8+2+2+8+2+2+2+2+1 = 29 bytes.
        BillHistoryType billHistoryType = new BillHistoryType();
        billHistoryType.created = readDate(inBuf);
        billHistoryType.addressFrom = readString(inBuf);
        billHistoryType.billNumber = readString(inBuf);
        billHistoryType.price = readDouble(inBuf);
        billHistoryType.addressTo = readString(inBuf);
        billHistoryType.customerPhoneNumber = readString(inBuf);
        billHistoryType.customerNip = readString(inBuf);
        billHistoryType.hash = readString(inBuf);
        billHistoryType.partOfCollectiveInvoice = readBoolean(inBuf);
        return billHistoryType;
    }

    public static ByteQueue writeBillHistory(BillHistoryType billHistoryType) {
        // created must be non-null because encodeDate calls getTime; the price goes out as eight
        // bytes of IEEE bits.
        ByteQueue outBuf = new ByteQueue();
        outBuf.append(encodeDate(billHistoryType.created));
        outBuf.append(encodeString(billHistoryType.addressFrom));
        outBuf.append(encodeString(billHistoryType.billNumber));
        outBuf.append(encodeDouble(billHistoryType.price));
        outBuf.append(encodeString(billHistoryType.addressTo));
        outBuf.append(encodeString(billHistoryType.customerPhoneNumber));
        outBuf.append(encodeString(billHistoryType.customerNip));
        outBuf.append(encodeString(billHistoryType.hash));
        outBuf.append(encodeBoolean(billHistoryType.partOfCollectiveInvoice));
        return outBuf;
    }

    public static ByteQueue writeViaPassenger(ViaPassengerType viaPassengerType) {
        // Inverse of readViaPassenger, which sits earlier in the class: the seven fixed-width
        // fields go first, 56 bytes, then the four strings. All three dates must be non-null for
        // encodeDate.
        ByteQueue outBuf = new ByteQueue();
        outBuf.append(encodeLong(viaPassengerType.id));
        outBuf.append(encodeLong(viaPassengerType.sequence));
        outBuf.append(encodeLong(viaPassengerType.startPlaceId));
        outBuf.append(encodeLong(viaPassengerType.endPlaceId));
        outBuf.append(encodeDate(viaPassengerType.arrivalTime));
        outBuf.append(encodeDate(viaPassengerType.startTime));
        outBuf.append(encodeDate(viaPassengerType.endTime));
        outBuf.append(encodeString(viaPassengerType.fullName));
        outBuf.append(encodeString(viaPassengerType.phone));
        outBuf.append(encodeString(viaPassengerType.note));
        outBuf.append(encodeString(viaPassengerType.email));
        return outBuf;
    }

    public static boolean readBoolean(ByteQueue inBuf) throws MessageParseException {
        // Checks for one byte before polling, so an empty queue throws and is left as it was.
        if (inBuf.size() < 1) {
            throw new MessageParseException();
        }
        // Any non-zero byte counts as true, so 1 and 2 both read as true; encodeBoolean only ever
        // writes 1 or 0.
        return inBuf.poll() != 0;
    }


    // via (ViaType): long id, long orderId, string city, short zoneId, string street, double latitude, double longitude, string description, short number, date arrivalDate, date departureDate, u8 kind (1 pick-up, 2 drop-off), short waitMinutes, double targetLongitude (driven distance), date plannedDate, short passengerCount, bool confirmed, string name, short stopIndex, short luggageCount, double targetLatitude (estimated distance)
    public static ViaType readVia(ByteQueue inBuf) throws MessageParseException {
        // With all four strings empty a via takes 94 bytes: three longs' worth of ids and
        // coordinates, four doubles, three dates, short counters, one kind byte and one boolean.
        ViaType viaType = new ViaType();
        viaType.id = readLong(inBuf);
        viaType.orderId = readLong(inBuf);
        viaType.city = readString(inBuf);
        viaType.zoneId = readShort(inBuf);
        viaType.street = readString(inBuf);
        viaType.latitude = readDouble(inBuf);
        viaType.longitude = readDouble(inBuf);
        viaType.description = readString(inBuf);
        viaType.number = readShort(inBuf);
        viaType.arrivalDate = readDate(inBuf);
        viaType.departureDate = readDate(inBuf);
        viaType.kind = readByte(inBuf);
        viaType.waitMinutes = readShort(inBuf);
        viaType.targetLongitude = readDouble(inBuf);
        viaType.plannedDate = readDate(inBuf);
        viaType.passengerCount = readShort(inBuf);
        viaType.confirmed = readBoolean(inBuf);
        viaType.name = readString(inBuf);
        viaType.stopIndex = readShort(inBuf);
        viaType.luggageCount = readShort(inBuf);
        viaType.targetLatitude = readDouble(inBuf);
        return viaType;
    }

    public static ByteQueue encodeBoolean(boolean z) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // writeBoolean writes 1 for true and 0 for false, always one byte.
            dataOutputStream.writeBoolean(z);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ByteQueue(byteArrayOutputStream.toByteArray());
    }


    /**
     * Mirrors readVia field by field, including the one-byte kind and the two-byte counters.
     */
    public static ByteQueue writeVia(ViaType viaType) {
        ByteQueue outBuf = new ByteQueue();
        // arrivalDate, departureDate and plannedDate must be non-null because encodeDate calls
        // getTime on each.
        outBuf.append(encodeLong(viaType.id));
        outBuf.append(encodeLong(viaType.orderId));
        outBuf.append(encodeString(viaType.city));
        outBuf.append(encodeShort(viaType.zoneId));
        outBuf.append(encodeString(viaType.street));
        outBuf.append(encodeDouble(viaType.latitude));
        outBuf.append(encodeDouble(viaType.longitude));
        outBuf.append(encodeString(viaType.description));
        outBuf.append(encodeShort(viaType.number));
        outBuf.append(encodeDate(viaType.arrivalDate));
        outBuf.append(encodeDate(viaType.departureDate));
        outBuf.append(encodeByte(viaType.kind));
        outBuf.append(encodeShort(viaType.waitMinutes));
        outBuf.append(encodeDouble(viaType.targetLongitude));
        outBuf.append(encodeDate(viaType.plannedDate));
        outBuf.append(encodeShort(viaType.passengerCount));
        outBuf.append(encodeBoolean(viaType.confirmed));
        outBuf.append(encodeString(viaType.name));
        outBuf.append(encodeShort(viaType.stopIndex));
        outBuf.append(encodeShort(viaType.luggageCount));
        outBuf.append(encodeDouble(viaType.targetLatitude));
        return outBuf;
    }

    // text pair (TextPair): string first, string second
    public static TextPair readStringPair(ByteQueue inBuf) throws MessageParseException {
        // Two length-prefixed strings back to back, so an empty pair takes four bytes.
        TextPair textPair = new TextPair();
        textPair.first = readString(inBuf);
        textPair.second = readString(inBuf);
        return textPair;
    }

    public static ByteQueue writeStringPair(TextPair textPair) {
        ByteQueue outBuf = new ByteQueue();
        // Writes first before second, matching readStringPair.
        outBuf.append(encodeString(textPair.first));
        outBuf.append(encodeString(textPair.second));
        return outBuf;
    }

    // price confirmation (DriverInfo, client to server only): double balance (price), string driverName (voucher name), string phone (company), string email (project), string address (employee)
    public static ByteQueue writeNamedFields(DriverInfo driverInfo) {
        // Output starts with eight bytes of the balance's IEEE bits, followed by four
        // length-prefixed strings, so with empty strings it takes 8+4*2 = 16 bytes.
        ByteQueue outBuf = new ByteQueue();
        outBuf.append(encodeDouble(driverInfo.balance));
        outBuf.append(encodeString(driverInfo.driverName));
        outBuf.append(encodeString(driverInfo.phone));
        outBuf.append(encodeString(driverInfo.email));
        outBuf.append(encodeString(driverInfo.address));
        return outBuf;
    }

    public static int readByte(ByteQueue inBuf) throws MessageParseException {
        // Checks for one byte before polling, so an empty queue throws.
        if (inBuf.size() < 1) {
            throw new MessageParseException();
        }
        // The polled value is returned as an int with no masking, so its range is whatever
        // ByteQueue.poll yields.
        return inBuf.poll();
    }

    public static ByteQueue encodeByte(int i) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // writeByte keeps only the low eight bits, so 300 is written as 44 and -1 as FF.
            dataOutputStream.writeByte(i);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ByteQueue(byteArrayOutputStream.toByteArray());
    }


    // slot (Slot): int from, u8 to, u8 (read and dropped), string label
    public static Slot readSlot(ByteQueue inBuf) throws MessageParseException {
        Slot slot = new Slot();
        slot.from = readInt(inBuf);
        slot.to = readByte(inBuf);
        // The byte after to is read and thrown away; skipping this read would make the label's
        // length start one byte early.
        readByte(inBuf);
        slot.label = readString(inBuf);
        return slot;
    }

    public static ByteQueue writeSlot(Slot slot) {
        ByteQueue outBuf = new ByteQueue();
        outBuf.append(encodeInt(slot.from));
        outBuf.append(encodeByte(slot.to));
        // A zero fills the byte that readSlot skips, which keeps the label at the offset the
        // reader expects.
        outBuf.append(encodeByte(0));
        outBuf.append(encodeString(slot.label));
        return outBuf;
    }

    public ByteQueue createBuffer() {
        // Hands out a new, empty queue on every call; nothing is written into it here.
        return new ByteQueue();
    }

    public static String readCharString(ByteQueue inBuf) throws MessageParseException {
        // Reads exactly one byte and decodes it as UTF-8, so only characters below 0x80 come back
        // as themselves.
        byte[] bArr = new byte[1];
        bArr[0] = (byte) readByte(inBuf);
        try {
            return new String(bArr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return String.valueOf(bArr);
        }
    }

    public int getMessageId() {
        // Returns the field as stored, zero unless it has been assigned.
        return this.messageId;
    }


    // customer bill data (CustomerBillDataType): string name, string street, string houseNumber, string city, string postCode, string nip, int customerId, string email, int paymentDays, int discount, int deliveryType, int billCompanyId, int billGroupId, string billGroupName
    public static CustomerBillDataType readCustomerBill(ByteQueue inBuf) throws MessageParseException {
        // With all seven strings empty the record takes 6*2+4+2+5*4+2 = 40 bytes; the five ints
        // after email are four bytes each.
        CustomerBillDataType customerBillDataType = new CustomerBillDataType();
        customerBillDataType.name = readString(inBuf);
        customerBillDataType.street = readString(inBuf);
        customerBillDataType.houseNumber = readString(inBuf);
        customerBillDataType.city = readString(inBuf);
        customerBillDataType.postCode = readString(inBuf);
        customerBillDataType.nip = readString(inBuf);
        customerBillDataType.customerId = readInt(inBuf);
        customerBillDataType.email = readString(inBuf);
        customerBillDataType.paymentDays = readInt(inBuf);
        customerBillDataType.discount = readInt(inBuf);
        customerBillDataType.deliveryType = readInt(inBuf);
        customerBillDataType.billCompanyId = readInt(inBuf);
        customerBillDataType.billGroupId = readInt(inBuf);
        customerBillDataType.billGroupName = readString(inBuf);
        return customerBillDataType;
    }

    /**
     * Mirrors readCustomerBill, with customerId placed between nip and email.
     */
    public static ByteQueue writeCustomerBill(CustomerBillDataType customerBillDataType) {
        ByteQueue outBuf = new ByteQueue();
        // Each string goes through encodeString, so none may encode past 65535 bytes.
        outBuf.append(encodeString(customerBillDataType.name));
        outBuf.append(encodeString(customerBillDataType.street));
        outBuf.append(encodeString(customerBillDataType.houseNumber));
        outBuf.append(encodeString(customerBillDataType.city));
        outBuf.append(encodeString(customerBillDataType.postCode));
        outBuf.append(encodeString(customerBillDataType.nip));
        outBuf.append(encodeInt(customerBillDataType.customerId));
        outBuf.append(encodeString(customerBillDataType.email));
        outBuf.append(encodeInt(customerBillDataType.paymentDays));
        outBuf.append(encodeInt(customerBillDataType.discount));
        outBuf.append(encodeInt(customerBillDataType.deliveryType));
        outBuf.append(encodeInt(customerBillDataType.billCompanyId));
        outBuf.append(encodeInt(customerBillDataType.billGroupId));
        outBuf.append(encodeString(customerBillDataType.billGroupName));
        return outBuf;
    }

    // customer (CustomerType): long id, string name, string phoneNumber, string email, string street, string company, string comment, string login, string cardNumber, string nip, string city, string postCode
    public static CustomerType readCustomer(ByteQueue inBuf) throws MessageParseException {
        // An eight-byte id followed by eleven strings, so with empty strings the record takes
        // 8+11*2 = 30 bytes.
        CustomerType customerType = new CustomerType();
        customerType.id = readLong(inBuf);
        customerType.name = readString(inBuf);
        customerType.phoneNumber = readString(inBuf);
        customerType.email = readString(inBuf);
        customerType.street = readString(inBuf);
        customerType.company = readString(inBuf);
        customerType.comment = readString(inBuf);
        customerType.login = readString(inBuf);
        customerType.cardNumber = readString(inBuf);
        customerType.nip = readString(inBuf);
        customerType.city = readString(inBuf);
        customerType.postCode = readString(inBuf);
        return customerType;
    }

    public static ByteQueue writeCustomer(CustomerType customerType) {
        ByteQueue outBuf = new ByteQueue();
        // The id is written as eight bytes first, then the strings in the same order readCustomer
        // takes them.
        outBuf.append(encodeLong(customerType.id));
        outBuf.append(encodeString(customerType.name));
        outBuf.append(encodeString(customerType.phoneNumber));
        outBuf.append(encodeString(customerType.email));
        outBuf.append(encodeString(customerType.street));
        outBuf.append(encodeString(customerType.company));
        outBuf.append(encodeString(customerType.comment));
        outBuf.append(encodeString(customerType.login));
        outBuf.append(encodeString(customerType.cardNumber));
        outBuf.append(encodeString(customerType.nip));
        outBuf.append(encodeString(customerType.city));
        outBuf.append(encodeString(customerType.postCode));
        return outBuf;
    }

    public static Date readDate(ByteQueue inBuf) throws MessageParseException {
        // The long is taken as milliseconds since the epoch, as Date(long) expects, so a negative
        // value gives a moment before 1970.
        return new Date(readLong(inBuf));
    }

    public static ByteQueue encodeDate(Date date) {
        ByteQueue outBuf = new ByteQueue();
        // getTime gives the same milliseconds as an eight-byte long: one second after the epoch is
        // 1000, written as 00 00 00 00 00 00 03 E8.
        outBuf.append(encodeLong(date.getTime()));
        return outBuf;
    }


    // discount (DiscountType): double value, string label, short valueType (2 = amount, else percent)
    public static DiscountType readDiscount(ByteQueue inBuf) throws MessageParseException {
        // With an empty label the record takes 8+2+2 = 12 bytes.
        DiscountType discountType = new DiscountType();
        discountType.value = readDouble(inBuf);
        discountType.label = readString(inBuf);
        discountType.valueType = readShort(inBuf);
        return discountType;
    }

    public static ByteQueue writeDiscount(DiscountType discountType) {
        ByteQueue outBuf = new ByteQueue();
        // The value goes out as eight bytes of IEEE bits, then the label, then the two-byte type.
        outBuf.append(encodeDouble(discountType.value));
        outBuf.append(encodeString(discountType.label));
        outBuf.append(encodeShort(discountType.valueType));
        return outBuf;
    }

    public static double readDouble(ByteQueue inBuf) throws MessageParseException {
        // The bits from readLong are reinterpreted, not converted: the long 0x3FF0000000000000
        // reads as 1.0.
        return Double.longBitsToDouble(readLong(inBuf));
    }

    public static ByteQueue encodeDouble(double d) {
        // doubleToLongBits maps every NaN to one bit pattern, so a NaN's exact bits are not kept;
        // every other value round-trips exactly through readDouble.
        return encodeLong(Double.doubleToLongBits(d));
    }


    // driver statement (DriverStatementHistoryType): date created, string number, string name, double value, string hash
    public static DriverStatementHistoryType readDriverStatement(ByteQueue inBuf) throws MessageParseException {
        // With empty strings the record takes 8+2+2+8+2 = 22 bytes.
        DriverStatementHistoryType driverStatementHistoryType = new DriverStatementHistoryType();
        driverStatementHistoryType.created = readDate(inBuf);
        driverStatementHistoryType.number = readString(inBuf);
        driverStatementHistoryType.name = readString(inBuf);
        driverStatementHistoryType.value = readDouble(inBuf);
        driverStatementHistoryType.hash = readString(inBuf);
        return driverStatementHistoryType;
    }

    public static ByteQueue writeDriverStatement(DriverStatementHistoryType driverStatementHistoryType) {
        ByteQueue outBuf = new ByteQueue();
        // created must be non-null because encodeDate calls getTime.
        outBuf.append(encodeDate(driverStatementHistoryType.created));
        outBuf.append(encodeString(driverStatementHistoryType.number));
        outBuf.append(encodeString(driverStatementHistoryType.name));
        outBuf.append(encodeDouble(driverStatementHistoryType.value));
        outBuf.append(encodeString(driverStatementHistoryType.hash));
        return outBuf;
    }

    // info log entry (InfoLogType): u8 type, string text, OrderId orderId, text message message, double amount, double balance, date timestamp
    public static InfoLogType readInfoLog(ByteQueue inBuf) throws MessageParseException {
        // An order id and a whole text message are nested in the middle, so the record's length
        // depends on the message text as well as its own string.
        InfoLogType infoLogType = new InfoLogType();
        infoLogType.type = readByte(inBuf);
        infoLogType.text = readString(inBuf);
        infoLogType.orderId = readOrderId(inBuf);
        infoLogType.message = readTextMessage(inBuf);
        infoLogType.amount = readDouble(inBuf);
        infoLogType.balance = readDouble(inBuf);
        // timestamp is a final Date, so the read value is set into it.
        infoLogType.timestamp.setTime(readDate(inBuf).getTime());
        return infoLogType;
    }

    public static ByteQueue writeInfoLog(InfoLogType infoLogType) {
        // orderId, message and timestamp must be non-null, since their writers and encodeDate read
        // their fields.
        ByteQueue outBuf = new ByteQueue();
        outBuf.append(encodeByte(infoLogType.type));
        outBuf.append(encodeString(infoLogType.text));
        outBuf.append(writeOrderId(infoLogType.orderId));
        outBuf.append(writeTextMessage(infoLogType.message));
        outBuf.append(encodeDouble(infoLogType.amount));
        outBuf.append(encodeDouble(infoLogType.balance));
        outBuf.append(encodeDate(infoLogType.timestamp));
        return outBuf;
    }

    // A count before a list: two bytes, unsigned, the same as readShort.
    public static int readCount(ByteQueue inBuf) throws MessageParseException {
        return readShort(inBuf);
    }

    public static int readInt(ByteQueue inBuf) throws MessageParseException {
        // Checks for all four bytes before polling any of them.
        if (inBuf.size() < 4) {
            throw new MessageParseException();
        }
        // The four digits are combined in long arithmetic and then cast: if poll yields FF four
        // times, the sum is 4294967295L and the cast turns it into -1, the same value writeInt
        // started from.
        return (int) (((inBuf.poll() * 256L + inBuf.poll()) * 256L + inBuf.poll()) * 256L + inBuf.poll());
    }

    public static ByteQueue encodeInt(int i) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // writeInt emits four bytes, high byte first, so -1 becomes FF FF FF FF and 258
            // becomes 00 00 01 02.
            dataOutputStream.writeInt(i);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ByteQueue(byteArrayOutputStream.toByteArray());
    }

    public void readPayload(ByteQueue inBuf) throws MessageParseException {
        // This base version rejects any input: it throws MessageParseException without looking at
        // the queue, so a message body can only be parsed by an override.
        throw new MessageParseException();
    }
}
