package app.network.message;

import app.network.error.MessageParseException;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.quanenor.terminal.types.AreaInfoType;
import com.quanenor.terminal.types.BillHistoryType;
import com.quanenor.terminal.types.BlockedTaxiType;
import com.quanenor.terminal.types.CodedValue;
import com.quanenor.terminal.types.CoordinatePair;
import com.quanenor.terminal.types.CustomerBillDataType;
import com.quanenor.terminal.types.CustomerType;
import com.quanenor.terminal.types.DiscountType;
import com.quanenor.terminal.types.DriverInfo;
import com.quanenor.terminal.types.DriverStatementHistoryType;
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
 */
public class MessageCodec {
    protected int offset;

    /**
     * Reads two dates, a string, a two-byte count, a status byte and a one-byte symbol, in that
     * order.
     */
    public static OrderTicket readSessionInfo(ByteQueue inBuf) throws MessageParseException {
        OrderTicket orderTicket = new OrderTicket();
        orderTicket.validFrom = readDate(inBuf);
        orderTicket.validTo = readDate(inBuf);
        orderTicket.number = readString(inBuf);
        orderTicket.count = readShort(inBuf);
        orderTicket.status = readByte(inBuf);
        orderTicket.symbol = readCharString(inBuf);
        return orderTicket;
    }

    public static CoordinatePair readCoordinatePair(ByteQueue inBuf) throws MessageParseException {
        CoordinatePair coordinatePair = new CoordinatePair();
        coordinatePair.latitude = readDouble(inBuf);
        coordinatePair.longitude = readDouble(inBuf);
        return coordinatePair;
    }

    // Big-endian, eight bytes
    public static long readLong(ByteQueue inBuf) throws MessageParseException {
        // The size check runs before any poll, so a queue that is too short throws with nothing
        // consumed. Composite readers have no such guarantee: a failure partway through leaves the
        // earlier fields already removed.
        if (inBuf.size() < 8) {
            throw new MessageParseException();
        }
        // Long arithmetic wraps on overflow, so the result equals the two's-complement value of
        // the eight bytes. Bytes 0,0,0,0,0,0,1,0 give 256.
        return ((((((inBuf.poll() * 256L + inBuf.poll()) * 256L + inBuf.poll()) * 256L + inBuf.poll()) * 256L
                + inBuf.poll()) * 256L + inBuf.poll()) * 256L + inBuf.poll()) * 256L + inBuf.poll();
    }

    public static ByteQueue encodeLong(long i) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        // Writing to a ByteArrayOutputStream does not fail, so this catch only satisfies
        // DataOutputStream's checked IOException. The result is eight big-endian bytes.
        try {
            dataOutputStream.writeLong(i);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ByteQueue(byteArrayOutputStream.toByteArray());
    }

    public static MyPreferenceType readMyPreference(ByteQueue inBuf) throws MessageParseException {
        MyPreferenceType myPreferenceType = new MyPreferenceType();
        myPreferenceType.id = readInt(inBuf);
        myPreferenceType.name = readString(inBuf);
        myPreferenceType.selected = readBoolean(inBuf);
        myPreferenceType.visible = readBoolean(inBuf);
        myPreferenceType.category = readByte(inBuf);
        return myPreferenceType;
    }

    /**
     * Mirrors readMyPreference field by field. Changing one side alone misaligns every field after
     * the change.
     */
    public static ByteQueue writeMyPreference(MyPreferenceType myPreferenceType) {
        ByteQueue outBuf = new ByteQueue();
        outBuf.append(encodeInt(myPreferenceType.id));
        outBuf.append(encodeString(myPreferenceType.name));
        outBuf.append(encodeBoolean(myPreferenceType.selected));
        outBuf.append(encodeBoolean(myPreferenceType.visible));
        outBuf.append(encodeByte(myPreferenceType.category));
        return outBuf;
    }

    public static OrderAddressType readOrderAddress(ByteQueue inBuf) throws MessageParseException {
        OrderAddressType orderAddressType = new OrderAddressType();
        orderAddressType.id = readLong(inBuf);
        orderAddressType.city = readString(inBuf);
        orderAddressType.street = readString(inBuf);
        orderAddressType.zoneId = readShort(inBuf);
        orderAddressType.houseNumber = readString(inBuf);
        orderAddressType.flatNumber = readString(inBuf);
        orderAddressType.placeName = readString(inBuf);
        orderAddressType.description = readString(inBuf);
        orderAddressType.latitude = readDouble(inBuf);
        orderAddressType.longitude = readDouble(inBuf);
        orderAddressType.standId = readShort(inBuf);
        orderAddressType.addressKind = readByte(inBuf);
        orderAddressType.comment = readString(inBuf);
        return orderAddressType;
    }

    /**
     * Must write the fields in the same order and widths as readOrderAddress reads them, since
     * neither side carries field tags.
     */
    public static ByteQueue writeOrderAddress(OrderAddressType orderAddressType) {
        ByteQueue outBuf = new ByteQueue();
        outBuf.append(encodeLong(orderAddressType.id));
        outBuf.append(encodeString(orderAddressType.city));
        outBuf.append(encodeString(orderAddressType.street));
        outBuf.append(encodeShort(orderAddressType.zoneId));
        outBuf.append(encodeString(orderAddressType.houseNumber));
        outBuf.append(encodeString(orderAddressType.flatNumber));
        outBuf.append(encodeString(orderAddressType.placeName));
        outBuf.append(encodeString(orderAddressType.description));
        outBuf.append(encodeDouble(orderAddressType.latitude));
        outBuf.append(encodeDouble(orderAddressType.longitude));
        outBuf.append(encodeShort(orderAddressType.standId));
        outBuf.append(encodeByte(orderAddressType.addressKind));
        outBuf.append(encodeString(orderAddressType.comment));
        return outBuf;
    }

    public static OrderHistoryType readOrderHistory(ByteQueue inBuf) throws MessageParseException {
        OrderHistoryType orderHistoryType = new OrderHistoryType();
        orderHistoryType.orderId = readOrderId(inBuf);
        orderHistoryType.date = readDate(inBuf);
        orderHistoryType.address = readString(inBuf);
        orderHistoryType.status = readByte(inBuf);
        orderHistoryType.kind = readByte(inBuf);
        return orderHistoryType;
    }

    public static OrderIDType readOrderId(ByteQueue inBuf) throws MessageParseException {
        OrderIDType orderIDType = new OrderIDType();
        orderIDType.id = readLong(inBuf);
        return orderIDType;
    }

    /**
     * Mirrors readOrderId: a single eight-byte id.
     */
    public static ByteQueue writeOrderId(OrderIDType orderIdType) {
        ByteQueue outBuf = new ByteQueue();
        outBuf.append(encodeLong(orderIdType.id));
        return outBuf;
    }

    /**
     * Same as a driver preference but without the trailing category byte, so the two readers are
     * not interchangeable.
     */
    public static OrderPreferenceType readOrderPreference(ByteQueue inBuf) throws MessageParseException {
        OrderPreferenceType orderPreferenceType = new OrderPreferenceType();
        orderPreferenceType.id = readInt(inBuf);
        orderPreferenceType.name = readString(inBuf);
        orderPreferenceType.selected = readBoolean(inBuf);
        orderPreferenceType.visible = readBoolean(inBuf);
        return orderPreferenceType;
    }

    /**
     * Unlike readOrderHistory, which carries the address as plain text, this record embeds a full
     * address block. The position of every later field therefore depends on the address string
     * lengths.
     */
    public static OrderShortInfoType readOrderShortInfo(ByteQueue inBuf) throws MessageParseException {
        OrderShortInfoType orderShortInfoType = new OrderShortInfoType();
        orderShortInfoType.orderId = readOrderId(inBuf);
        orderShortInfoType.date = readDate(inBuf);
        orderShortInfoType.address = readOrderAddress(inBuf);
        orderShortInfoType.status = readByte(inBuf);
        orderShortInfoType.kind = readByte(inBuf);
        orderShortInfoType.phoneNumber = readString(inBuf);
        orderShortInfoType.customerName = readString(inBuf);
        orderShortInfoType.comment = readString(inBuf);
        orderShortInfoType.customerId = readInt(inBuf);
        orderShortInfoType.price = readDouble(inBuf);
        int size = readShort(inBuf);
        for (int i = 0; i < size; i++) {
            orderShortInfoType.preferences.add(readOrderPreference(inBuf));
        }
        orderShortInfoType.pickupDate = readDate(inBuf);
        orderShortInfoType.taxiNumber = readShort(inBuf);
        return orderShortInfoType;
    }

    public static OrderSummaryType readOrderSummary(ByteQueue inBuf) throws MessageParseException {
        OrderSummaryType orderSummaryType = new OrderSummaryType();
        orderSummaryType.total = readInt(inBuf);
        orderSummaryType.count = readShort(inBuf);
        return orderSummaryType;
    }

    /**
     * The field order here is the wire layout. Moving, adding or skipping one read shifts every
     * later field. The four lists after externalId each carry their own two-byte count, and any of
     * them may be empty.
     */
    public static OrderType readOrder(ByteQueue inBuf) throws MessageParseException {
        OrderType orderType = new OrderType();
        orderType.orderId = readOrderId(inBuf);
        orderType.createDate = readDate(inBuf);
        orderType.pickupDate = readDate(inBuf);
        orderType.fromAddress = readOrderAddress(inBuf);
        orderType.toAddress = readOrderAddress(inBuf);
        orderType.status = readByte(inBuf);
        orderType.taxiNumber = readShort(inBuf);
        orderType.areaId = readShort(inBuf);
        orderType.standId = readShort(inBuf);
        orderType.queuePosition = readShort(inBuf);
        orderType.customerName = readString(inBuf);
        orderType.phoneNumber = readString(inBuf);
        orderType.comment = readString(inBuf);
        orderType.passengerName = readString(inBuf);
        orderType.companyName = readString(inBuf);
        orderType.driverComment = readString(inBuf);
        orderType.paymentInfo = readString(inBuf);
        orderType.voucherNumber = readString(inBuf);
        orderType.referenceNumber = readString(inBuf);
        orderType.customerId = readInt(inBuf);
        orderType.paid = readBoolean(inBuf);
        orderType.confirmed = readBoolean(inBuf);
        orderType.paymentKind = readByte(inBuf);
        orderType.cardNumber = readString(inBuf);
        orderType.costCenter = readString(inBuf);
        orderType.projectCode = readString(inBuf);
        orderType.companyId = readInt(inBuf);
        orderType.discountName = readString(inBuf);
        orderType.tariffName = readString(inBuf);
        orderType.fixedPrice = readBoolean(inBuf);
        orderType.price = readDouble(inBuf);
        orderType.distance = readDouble(inBuf);
        orderType.duration = readDouble(inBuf);
        orderType.accountId = readInt(inBuf);
        orderType.tariffId = readShort(inBuf);
        orderType.startLatitude = readDouble(inBuf);
        orderType.startLongitude = readDouble(inBuf);
        orderType.endLatitude = readDouble(inBuf);
        orderType.endLongitude = readDouble(inBuf);
        orderType.taxiLatitude = readDouble(inBuf);
        orderType.taxiLongitude = readDouble(inBuf);
        orderType.routeDistance = readDouble(inBuf);
        orderType.routeDuration = readDouble(inBuf);
        orderType.waitTime = readShort(inBuf);
        orderType.note = readString(inBuf);
        orderType.priority = readByte(inBuf);
        orderType.externalId = readString(inBuf);
        // Items are appended to the list the new object already holds.
        int size = readShort(inBuf);
        for (int i = 0; i < size; i++) {
            orderType.preferences.add(readOrderPreference(inBuf));
        }
        int size2 = readShort(inBuf);
        for (int i2 = 0; i2 < size2; i2++) {
            orderType.vias.add(readVia(inBuf));
        }
        int size3 = readShort(inBuf);
        for (int i3 = 0; i3 < size3; i3++) {
            orderType.viaPassengers.add(readViaPassenger(inBuf));
        }
        int size4 = readShort(inBuf);
        for (int i4 = 0; i4 < size4; i4++) {
            orderType.extraAddresses.add(readOrderAddress(inBuf));
        }
        orderType.source = readByte(inBuf);
        orderType.serviceId = readInt(inBuf);
        orderType.flightNumber = readString(inBuf);
        orderType.email = readString(inBuf);
        orderType.carKind = readByte(inBuf);
        orderType.passengerCount = readByte(inBuf);
        orderType.luggageCount = readByte(inBuf);
        orderType.finishDate = readDate(inBuf);
        orderType.cancelReason = readShort(inBuf);
        orderType.rating = readByte(inBuf);
        orderType.tip = readDouble(inBuf);
        orderType.acceptDate = readDate(inBuf);
        return orderType;
    }

    public static QuestionnaireType readQuestionnaire(ByteQueue inBuf) throws MessageParseException {
        QuestionnaireType questionnaireType = new QuestionnaireType();
        questionnaireType.id = readInt(inBuf);
        questionnaireType.category = readShort(inBuf);
        questionnaireType.startDate = readDate(inBuf);
        questionnaireType.endDate = readDate(inBuf);
        questionnaireType.title = readString(inBuf);
        questionnaireType.version = readInt(inBuf);
        return questionnaireType;
    }

    public static ShiftRecord readScheduleEntry(ByteQueue inBuf) throws MessageParseException {
        ShiftRecord shiftRecord = new ShiftRecord();
        shiftRecord.id = readLong(inBuf);
        shiftRecord.start = readDate(inBuf);
        shiftRecord.end = readDate(inBuf);
        shiftRecord.areaId = readShort(inBuf);
        shiftRecord.taxiNumber = readShort(inBuf);
        shiftRecord.active = readBoolean(inBuf);
        return shiftRecord;
    }

    public static int readShort(ByteQueue inBuf) throws MessageParseException {
        if (inBuf.size() < 2) {
            throw new MessageParseException();
        }
        // Big-endian and not sign-extended: byte values 1 and 2 give 258, and 255 and 255 give
        // 65535 rather than -1. Every count and string length in this class comes from here, so a
        // count of zero skips its loop.
        return (inBuf.poll() * 256) + inBuf.poll();
    }

    public static ByteQueue encodeShort(int i) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // writeShort keeps only the low sixteen bits, so 70000 is sent as 4464 and readShort
            // gives back 4464.
            dataOutputStream.writeShort(i);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ByteQueue(byteArrayOutputStream.toByteArray());
    }

    public static CodedValue readCodedString(ByteQueue inBuf) throws MessageParseException {
        CodedValue codedValue = new CodedValue();
        // The numeric code becomes decimal text, so 42 becomes "42".
        codedValue.code = Integer.toString(readShort(inBuf));
        codedValue.value = readString(inBuf);
        return codedValue;
    }

    // Two-byte length followed by UTF-8 bytes
    public static String readString(ByteQueue inBuf) throws MessageParseException {
        // The length counts bytes, not characters, and a length of zero gives the empty string.
        // Bytes are taken one at a time through readByte, so a length beyond what remains throws
        // after the length and some bytes are already consumed.
        int size = readShort(inBuf);
        byte[] bArr = new byte[size];
        for (int i = 0; i < size; i++) {
            bArr[i] = (byte) readByte(inBuf);
        }
        try {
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
            // writeUTF writes a two-byte big-endian byte count before the bytes, the same prefix
            // readString reads.
            dataOutputStream.writeUTF(str);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ByteQueue(byteArrayOutputStream.toByteArray());
    }

    public static TaxiBaseInfoType readTaxiBaseInfo(ByteQueue inBuf) throws MessageParseException {
        TaxiBaseInfoType taxiBaseInfoType = new TaxiBaseInfoType();
        taxiBaseInfoType.taxiNumber = readShort(inBuf);
        taxiBaseInfoType.id = readInt(inBuf);
        taxiBaseInfoType.areaId = readShort(inBuf);
        // The driver block, including its own preference list, sits between areaId and
        // plateNumber, so its variable length shifts everything after it.
        taxiBaseInfoType.driver = readTaxiDriver(inBuf);
        taxiBaseInfoType.plateNumber = readString(inBuf);
        taxiBaseInfoType.statusSymbol = readCharString(inBuf);
        taxiBaseInfoType.online = readBoolean(inBuf);
        taxiBaseInfoType.blocked = readBoolean(inBuf);
        taxiBaseInfoType.available = readBoolean(inBuf);
        // Two lists follow the flags, each with its own two-byte count. The second holds whole
        // driver blocks in the same layout as the single driver above.
        int size = readShort(inBuf);
        for (int i = 0; i < size; i++) {
            taxiBaseInfoType.preferences.add(readMyPreference(inBuf));
        }
        int size2 = readShort(inBuf);
        for (int i2 = 0; i2 < size2; i2++) {
            taxiBaseInfoType.drivers.add(readTaxiDriver(inBuf));
        }
        taxiBaseInfoType.brand = readString(inBuf);
        taxiBaseInfoType.model = readString(inBuf);
        taxiBaseInfoType.color = readString(inBuf);
        taxiBaseInfoType.phoneNumber = readString(inBuf);
        return taxiBaseInfoType;
    }

    public static BlockedTaxiType readBlockedTaxi(ByteQueue inBuf) throws MessageParseException {
        BlockedTaxiType blockedTaxiType = new BlockedTaxiType();
        blockedTaxiType.taxiNumber = readShort(inBuf);
        blockedTaxiType.until = readDate(inBuf);
        blockedTaxiType.reason = readString(inBuf);
        blockedTaxiType.statusSymbol = readCharString(inBuf);
        return blockedTaxiType;
    }

    public static TaxiDriverType readTaxiDriver(ByteQueue inBuf) throws MessageParseException {
        TaxiDriverType taxiDriverType = new TaxiDriverType();
        taxiDriverType.id = readInt(inBuf);
        taxiDriverType.firstName = readString(inBuf);
        taxiDriverType.lastName = readString(inBuf);
        taxiDriverType.phoneNumber = readString(inBuf);
        taxiDriverType.login = readString(inBuf);
        taxiDriverType.licenseNumber = readString(inBuf);
        taxiDriverType.email = readString(inBuf);
        // The preference count is two bytes, and each entry ends with a category byte that order
        // preferences lack.
        int size = readShort(inBuf);
        for (int i = 0; i < size; i++) {
            taxiDriverType.preferences.add(readMyPreference(inBuf));
        }
        return taxiDriverType;
    }

    public static TaxiShortInfoType readTaxiShortInfo(ByteQueue inBuf) throws MessageParseException {
        TaxiShortInfoType taxiShortInfoType = new TaxiShortInfoType();
        taxiShortInfoType.taxiNumber = readShort(inBuf);
        taxiShortInfoType.mode = readByte(inBuf);
        taxiShortInfoType.substate = readByte(inBuf);
        taxiShortInfoType.lastState = readByte(inBuf);
        taxiShortInfoType.state = readByte(inBuf);
        taxiShortInfoType.areaId = readShort(inBuf);
        taxiShortInfoType.available = readBoolean(inBuf);
        taxiShortInfoType.statusSymbol = readCharString(inBuf);
        return taxiShortInfoType;
    }

    public static LatLngPath readPolygon(ByteQueue inBuf) throws MessageParseException {
        LatLngPath latLngPath = new LatLngPath();
        latLngPath.kind = readByte(inBuf);
        int size = readShort(inBuf);
        for (int i = 0; i < size; i++) {
            // Java evaluates arguments left to right, so the first double read is the latitude and
            // the second the longitude. Pulling these into locals in the other order would swap
            // every point.
            latLngPath.points.add(new LatLng(readDouble(inBuf), readDouble(inBuf)));
        }
        return latLngPath;
    }

    public static TaxiInfoType readTaxiInfo(ByteQueue inBuf) throws MessageParseException {
        TaxiInfoType taxiInfoType = new TaxiInfoType();
        taxiInfoType.shortInfo.taxiNumber = readShort(inBuf);
        // On the wire, state comes before substate and mode follows areaId. This order differs
        // from readTaxiShortInfo, so that reader cannot be reused here.
        taxiInfoType.shortInfo.state = readByte(inBuf);
        // The last state starts out equal to the current one
        TaxiShortInfoType taxiShortInfoType = taxiInfoType.shortInfo;
        taxiShortInfoType.lastState = taxiShortInfoType.state;
        taxiInfoType.shortInfo.substate = readByte(inBuf);
        taxiInfoType.shortInfo.areaId = readShort(inBuf);
        taxiInfoType.shortInfo.mode = readByte(inBuf);
        taxiInfoType.gpsStatus = readByte(inBuf);
        taxiInfoType.statusDate = readDate(inBuf);
        taxiInfoType.positionDate = readDate(inBuf);
        taxiInfoType.latitude = readDouble(inBuf);
        taxiInfoType.longitude = readDouble(inBuf);
        taxiInfoType.standId = readShort(inBuf);
        taxiInfoType.shortInfo.available = readBoolean(inBuf);
        taxiInfoType.lastSeen = readDate(inBuf);
        taxiInfoType.shortInfo.statusSymbol = readCharString(inBuf);
        return taxiInfoType;
    }

    public static AreaInfoType readAreaInfo(ByteQueue inBuf) throws MessageParseException {
        AreaInfoType areaInfoType = new AreaInfoType();
        int size = readShort(inBuf);
        for (int i = 0; i < size; i++) {
            // Each zone id takes a single byte.
            areaInfoType.zones.add(Integer.valueOf(readByte(inBuf)));
        }
        int size2 = readShort(inBuf);
        for (int i2 = 0; i2 < size2; i2++) {
            TaxiInfoType readTaxiInfo = readTaxiInfo(inBuf);
            areaInfoType.taxis.add(readTaxiInfo);
        }
        areaInfoType.freeCount = readShort(inBuf);
        areaInfoType.busyCount = readShort(inBuf);
        areaInfoType.orderCount = readShort(inBuf);
        areaInfoType.active = readBoolean(inBuf);
        return areaInfoType;
    }

    public static TaxiPositionType readTaxiPosition(ByteQueue inBuf) throws MessageParseException {
        TaxiPositionType taxiPositionType = new TaxiPositionType();
        taxiPositionType.taxiNumber = readShort(inBuf);
        taxiPositionType.latitude = readDouble(inBuf);
        taxiPositionType.longitude = readDouble(inBuf);
        taxiPositionType.areaId = readShort(inBuf);
        taxiPositionType.statusSymbol = readCharString(inBuf);
        return taxiPositionType;
    }

    public static KeyValue readNamedString(ByteQueue inBuf) throws MessageParseException {
        KeyValue keyValue = new KeyValue();
        // As in readCodedString, the two-byte key becomes decimal text.
        keyValue.key = Integer.toString(readShort(inBuf));
        keyValue.value = readString(inBuf);
        return keyValue;
    }

    public static TextMessageType readTextMessage(ByteQueue inBuf) throws MessageParseException {
        TextMessageType textMessageType = new TextMessageType();
        textMessageType.id = readInt(inBuf);
        textMessageType.senderId = readShort(inBuf);
        textMessageType.receiverId = readShort(inBuf);
        textMessageType.date = readDate(inBuf);
        textMessageType.text = readString(inBuf);
        textMessageType.read = readBoolean(inBuf);
        return textMessageType;
    }

    public static ItemIdList readIntegerList(ByteQueue inBuf) throws MessageParseException {
        ItemIdList itemIdList = new ItemIdList();
        itemIdList.kind = readByte(inBuf);
        // This list uses a one-byte count and one-byte ids, not the two-byte count the other lists
        // in this class use.
        int readByte = readByte(inBuf);
        for (int i = 0; i < readByte; i++) {
            itemIdList.ids.add(Integer.valueOf(readByte(inBuf)));
        }
        return itemIdList;
    }

    /**
     * Mirrors readTextMessage, with two-byte sender and receiver ids.
     */
    public static ByteQueue writeTextMessage(TextMessageType textMessageType) {
        ByteQueue outBuf = new ByteQueue();
        outBuf.append(encodeInt(textMessageType.id));
        outBuf.append(encodeShort(textMessageType.senderId));
        outBuf.append(encodeShort(textMessageType.receiverId));
        outBuf.append(encodeDate(textMessageType.date));
        outBuf.append(encodeString(textMessageType.text));
        outBuf.append(encodeBoolean(textMessageType.read));
        return outBuf;
    }

    /**
     * Reads a label, a two-byte count and an eight-byte date. The date must still be consumed even
     * though it is not kept, or the next read would start inside it.
     */
    public static LabelCount readTitledCode(ByteQueue inBuf) throws MessageParseException {
        LabelCount labelCount = new LabelCount();
        labelCount.label = readString(inBuf);
        labelCount.count = readShort(inBuf);
        // The trailing date is read and ignored
        readDate(inBuf);
        return labelCount;
    }

    public static ViaPassengerType readViaPassenger(ByteQueue inBuf) throws MessageParseException {
        ViaPassengerType viaPassengerType = new ViaPassengerType();
        viaPassengerType.id = readLong(inBuf);
        viaPassengerType.orderId = readLong(inBuf);
        viaPassengerType.pickupViaId = readLong(inBuf);
        viaPassengerType.dropViaId = readLong(inBuf);
        viaPassengerType.createDate = readDate(inBuf);
        viaPassengerType.pickupDate = readDate(inBuf);
        viaPassengerType.dropDate = readDate(inBuf);
        viaPassengerType.name = readString(inBuf);
        viaPassengerType.phoneNumber = readString(inBuf);
        viaPassengerType.comment = readString(inBuf);
        viaPassengerType.email = readString(inBuf);
        return viaPassengerType;
    }

    public static BillHistoryType readBillHistory(ByteQueue inBuf) throws MessageParseException {
        BillHistoryType billHistoryType = new BillHistoryType();
        billHistoryType.date = readDate(inBuf);
        billHistoryType.orderNumber = readString(inBuf);
        billHistoryType.description = readString(inBuf);
        billHistoryType.address = readString(inBuf);
        billHistoryType.customerName = readString(inBuf);
        billHistoryType.number = readString(inBuf);
        billHistoryType.paymentKind = readString(inBuf);
        billHistoryType.amount = readDouble(inBuf);
        billHistoryType.paid = readBoolean(inBuf);
        return billHistoryType;
    }

    /**
     * Mirrors readViaPassenger: four eight-byte ids, three dates, then four strings.
     */
    public static ByteQueue writeViaPassenger(ViaPassengerType viaPassengerType) {
        ByteQueue outBuf = new ByteQueue();
        outBuf.append(encodeLong(viaPassengerType.id));
        outBuf.append(encodeLong(viaPassengerType.orderId));
        outBuf.append(encodeLong(viaPassengerType.pickupViaId));
        outBuf.append(encodeLong(viaPassengerType.dropViaId));
        outBuf.append(encodeDate(viaPassengerType.createDate));
        outBuf.append(encodeDate(viaPassengerType.pickupDate));
        outBuf.append(encodeDate(viaPassengerType.dropDate));
        outBuf.append(encodeString(viaPassengerType.name));
        outBuf.append(encodeString(viaPassengerType.phoneNumber));
        outBuf.append(encodeString(viaPassengerType.comment));
        outBuf.append(encodeString(viaPassengerType.email));
        return outBuf;
    }

    public static boolean readBoolean(ByteQueue inBuf) throws MessageParseException {
        if (inBuf.size() < 1) {
            throw new MessageParseException();
        }
        // Any nonzero byte counts as true, not only 1.
        return inBuf.poll() != 0;
    }

    public static ViaType readVia(ByteQueue inBuf) throws MessageParseException {
        ViaType viaType = new ViaType();
        viaType.id = readLong(inBuf);
        viaType.orderId = readLong(inBuf);
        viaType.city = readString(inBuf);
        viaType.zoneId = readShort(inBuf);
        viaType.street = readString(inBuf);
        viaType.houseNumber = readString(inBuf);
        viaType.latitude = readDouble(inBuf);
        viaType.longitude = readDouble(inBuf);
        viaType.comment = readString(inBuf);
        viaType.position = readShort(inBuf);
        viaType.arrivalDate = readDate(inBuf);
        viaType.departureDate = readDate(inBuf);
        viaType.status = readByte(inBuf);
        viaType.waitTime = readShort(inBuf);
        viaType.standId = readShort(inBuf);
        viaType.distance = readDouble(inBuf);
        viaType.price = readDouble(inBuf);
        viaType.createDate = readDate(inBuf);
        viaType.passengerCount = readShort(inBuf);
        viaType.visited = readBoolean(inBuf);
        viaType.areaId = readShort(inBuf);
        return viaType;
    }

    public static ByteQueue encodeBoolean(boolean z) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // Writes 1 for true and 0 for false.
            dataOutputStream.writeBoolean(z);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ByteQueue(byteArrayOutputStream.toByteArray());
    }

    /**
     * Mirrors readVia field by field, including the one-byte status and the two-byte waitTime and
     * passengerCount.
     */
    public static ByteQueue writeVia(ViaType viaType) {
        ByteQueue outBuf = new ByteQueue();
        outBuf.append(encodeLong(viaType.id));
        outBuf.append(encodeLong(viaType.orderId));
        outBuf.append(encodeString(viaType.city));
        outBuf.append(encodeShort(viaType.zoneId));
        outBuf.append(encodeString(viaType.street));
        outBuf.append(encodeString(viaType.houseNumber));
        outBuf.append(encodeDouble(viaType.latitude));
        outBuf.append(encodeDouble(viaType.longitude));
        outBuf.append(encodeString(viaType.comment));
        outBuf.append(encodeShort(viaType.position));
        outBuf.append(encodeDate(viaType.arrivalDate));
        outBuf.append(encodeDate(viaType.departureDate));
        outBuf.append(encodeByte(viaType.status));
        outBuf.append(encodeShort(viaType.waitTime));
        outBuf.append(encodeShort(viaType.standId));
        outBuf.append(encodeDouble(viaType.distance));
        outBuf.append(encodeDouble(viaType.price));
        outBuf.append(encodeDate(viaType.createDate));
        outBuf.append(encodeShort(viaType.passengerCount));
        outBuf.append(encodeBoolean(viaType.visited));
        outBuf.append(encodeShort(viaType.areaId));
        return outBuf;
    }

    public static TextPair readStringPair(ByteQueue inBuf) throws MessageParseException {
        TextPair textPair = new TextPair();
        textPair.title = readString(inBuf);
        textPair.text = readString(inBuf);
        return textPair;
    }

    /**
     * Writes value, code, name, description and comment in that order. The receiving side has to
     * expect this exact layout.
     */
    public static ByteQueue writeNamedFields(DriverInfo driverInfo) {
        ByteQueue outBuf = new ByteQueue();
        outBuf.append(encodeDouble(driverInfo.value));
        outBuf.append(encodeString(driverInfo.code));
        outBuf.append(encodeString(driverInfo.name));
        outBuf.append(encodeString(driverInfo.description));
        outBuf.append(encodeString(driverInfo.comment));
        return outBuf;
    }

    public static int readByte(ByteQueue inBuf) throws MessageParseException {
        if (inBuf.size() < 1) {
            throw new MessageParseException();
        }
        return inBuf.poll();
    }

    public static ByteQueue encodeByte(int i) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // writeByte keeps only the low eight bits, so 300 is sent as 44.
            dataOutputStream.writeByte(i);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ByteQueue(byteArrayOutputStream.toByteArray());
    }

    public static Slot readEventRecord(ByteQueue inBuf) throws MessageParseException {
        Slot slot = new Slot();
        slot.id = readInt(inBuf);
        slot.kind = readByte(inBuf);
        // This byte is consumed and dropped so that the string length after it is read from the
        // right position.
        readByte(inBuf);
        slot.text = readString(inBuf);
        return slot;
    }

    public ByteQueue createBuffer() {
        return new ByteQueue();
    }

    /**
     * Decodes exactly one byte as UTF-8. A byte of 0x80 or above is not a complete UTF-8 sequence
     * on its own, so the String constructor yields the replacement character for it.
     */
    public static String readCharString(ByteQueue inBuf) throws MessageParseException {
        byte[] bArr = new byte[1];
        bArr[0] = (byte) readByte(inBuf);
        try {
            return new String(bArr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return String.valueOf(bArr);
        }
    }

    public int getOffset() {
        return this.offset;
    }

    public static CustomerBillDataType readCustomerBill(ByteQueue inBuf) throws MessageParseException {
        CustomerBillDataType customerBillDataType = new CustomerBillDataType();
        customerBillDataType.name = readString(inBuf);
        customerBillDataType.street = readString(inBuf);
        customerBillDataType.houseNumber = readString(inBuf);
        customerBillDataType.city = readString(inBuf);
        customerBillDataType.postalCode = readString(inBuf);
        customerBillDataType.taxNumber = readString(inBuf);
        customerBillDataType.customerId = readInt(inBuf);
        customerBillDataType.email = readString(inBuf);
        customerBillDataType.paymentDays = readInt(inBuf);
        customerBillDataType.discount = readInt(inBuf);
        return customerBillDataType;
    }

    /**
     * Mirrors readCustomerBill, with customerId placed between taxNumber and email.
     */
    public static ByteQueue writeCustomerBill(CustomerBillDataType customerBillDataType) {
        ByteQueue outBuf = new ByteQueue();
        outBuf.append(encodeString(customerBillDataType.name));
        outBuf.append(encodeString(customerBillDataType.street));
        outBuf.append(encodeString(customerBillDataType.houseNumber));
        outBuf.append(encodeString(customerBillDataType.city));
        outBuf.append(encodeString(customerBillDataType.postalCode));
        outBuf.append(encodeString(customerBillDataType.taxNumber));
        outBuf.append(encodeInt(customerBillDataType.customerId));
        outBuf.append(encodeString(customerBillDataType.email));
        outBuf.append(encodeInt(customerBillDataType.paymentDays));
        outBuf.append(encodeInt(customerBillDataType.discount));
        return outBuf;
    }

    public static CustomerType readCustomer(ByteQueue inBuf) throws MessageParseException {
        CustomerType customerType = new CustomerType();
        customerType.id = readLong(inBuf);
        customerType.name = readString(inBuf);
        customerType.phoneNumber = readString(inBuf);
        customerType.email = readString(inBuf);
        customerType.address = readString(inBuf);
        customerType.company = readString(inBuf);
        customerType.comment = readString(inBuf);
        customerType.login = readString(inBuf);
        customerType.cardNumber = readString(inBuf);
        return customerType;
    }

    public static Date readDate(ByteQueue inBuf) throws MessageParseException {
        // The eight-byte value is taken as milliseconds since the epoch, the unit Date(long) uses.
        return new Date(readLong(inBuf));
    }

    public static ByteQueue encodeDate(Date date) {
        ByteQueue outBuf = new ByteQueue();
        // getTime() gives milliseconds since the epoch, the same eight-byte value readDate turns
        // back into a Date.
        outBuf.append(encodeLong(date.getTime()));
        return outBuf;
    }

    public static DiscountType readDiscount(ByteQueue inBuf) throws MessageParseException {
        DiscountType discountType = new DiscountType();
        discountType.value = readDouble(inBuf);
        discountType.name = readString(inBuf);
        discountType.code = readShort(inBuf);
        return discountType;
    }

    public static double readDouble(ByteQueue inBuf) throws MessageParseException {
        // The eight bytes are the raw IEEE 754 bits, so 1.0 travels as 0x3FF0000000000000.
        return Double.longBitsToDouble(readLong(inBuf));
    }

    public static ByteQueue encodeDouble(double d) {
        // doubleToLongBits collapses every NaN to one canonical bit pattern, so NaN payloads are
        // not kept. Other values round-trip exactly.
        return encodeLong(Double.doubleToLongBits(d));
    }

    public static DriverStatementHistoryType readDriverStatement(ByteQueue inBuf) throws MessageParseException {
        DriverStatementHistoryType driverStatementHistoryType = new DriverStatementHistoryType();
        driverStatementHistoryType.date = readDate(inBuf);
        driverStatementHistoryType.number = readString(inBuf);
        driverStatementHistoryType.title = readString(inBuf);
        driverStatementHistoryType.description = readString(inBuf);
        driverStatementHistoryType.amount = readDouble(inBuf);
        return driverStatementHistoryType;
    }

    /**
     * A full order id and a full text message sit between the text and the coordinates. Their
     * sizes must match readOrderId and readTextMessage exactly.
     */
    public static InfoLogType readInfoLog(ByteQueue inBuf) throws MessageParseException {
        InfoLogType infoLogType = new InfoLogType();
        infoLogType.kind = readByte(inBuf);
        infoLogType.text = readString(inBuf);
        infoLogType.orderId = readOrderId(inBuf);
        infoLogType.message = readTextMessage(inBuf);
        infoLogType.latitude = readDouble(inBuf);
        infoLogType.longitude = readDouble(inBuf);
        return infoLogType;
    }

    public static int readInt(ByteQueue inBuf) throws MessageParseException {
        if (inBuf.size() < 4) {
            throw new MessageParseException();
        }
        // The sum is built in long and cast to int only at the end, so a first byte of 0x80 or
        // more wraps to a negative int. Byte values 255, 255, 255, 255 give 4294967295 as a long
        // and -1 after the cast.
        return (int) (((long) (((long) (((long) (((long) (((long) inBuf.poll()) * 256) + ((long) inBuf.poll()))) * 256) + ((long) inBuf.poll()))) * 256) + ((long) inBuf.poll())));
    }

    public static ByteQueue encodeInt(int i) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeInt(i);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ByteQueue(byteArrayOutputStream.toByteArray());
    }

    public void rejectInput(ByteQueue inBuf) throws MessageParseException {
        // Always throws, and the queue is left unread.
        throw new MessageParseException();
    }
}
