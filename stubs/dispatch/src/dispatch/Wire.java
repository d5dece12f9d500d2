package dispatch;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The bytes of the wire: the toy RSA of crypto.rsa.RsaCodec and one table of layouts, written from the app's
 * MessageCodec readers/writers and the message classes' rejectInput/createBuffer (field for field, same order).
 * A layout is "name:type ..." with type B u8, S u16, I i32, L i64, F double, D date (long ms), Z bool,
 * T string (u16 length + UTF-8), C one-byte char string, @Rec a record below, *X a u16-counted list of X,
 * #B a u8-counted list of u8. Values are maps; a missing value goes out as 0 / "" / false / empty.
 */
final class Wire {
    static final BigInteger N = new BigInteger("2655586961"), E = new BigInteger("65537"), D = new BigInteger("2637531737");

    /** Every 2-byte big-endian pair m becomes m^exp mod n as a u32; an odd length gets one pad byte. */
    static byte[] encrypt(byte[] plain) {
        ByteBuffer out = ByteBuffer.allocate((plain.length + 1) / 2 * 4);
        for (int i = 0; i < plain.length; i += 2) {
            int m = (plain[i] & 0xFF) << 8 | (i + 1 < plain.length ? plain[i + 1] & 0xFF : 0);
            out.putInt(BigInteger.valueOf(m).modPow(E, N).intValue());
        }
        return out.array();
    }

    static byte[] decrypt(byte[] cipher) {
        byte[] out = new byte[cipher.length / 4 * 2];
        ByteBuffer in = ByteBuffer.wrap(cipher);
        for (int i = 0; i < out.length; i += 2) {
            int m = BigInteger.valueOf(in.getInt() & 0xFFFFFFFFL).modPow(D, N).intValue();
            out[i] = (byte) (m >> 8);
            out[i + 1] = (byte) m;
        }
        return out;
    }

    static final Map<String, String> RECORDS = new HashMap<>();
    static final Map<Integer, String> REQUESTS = new HashMap<>(), REPLIES = new HashMap<>();

    static {
        String[] records = {
            "OrderId id:L",
            "Address id:L city:T street:T zoneId:S houseNumber:T flatNumber:T placeName:T description:T latitude:F longitude:F standId:S addressKind:B comment:T",
            "OrderPreference id:I name:T selected:Z visible:Z",
            "MyPreference id:I name:T selected:Z visible:Z category:B",
            "Discount value:F name:T code:S",
            "Point lat:F lon:F",
            "Polygon kind:B points:*@Point",
            "ItemIdList kind:B ids:#B",
            "Via id:L orderId:L city:T zoneId:S street:T houseNumber:T latitude:F longitude:F comment:T position:S arrivalDate:D"
                + " departureDate:D status:B waitTime:S standId:S distance:F price:F createDate:D passengerCount:S visited:Z areaId:S",
            "ViaPassenger id:L orderId:L pickupViaId:L dropViaId:L createDate:D pickupDate:D dropDate:D name:T phoneNumber:T comment:T email:T",
            "Order orderId:@OrderId createDate:D pickupDate:D fromAddress:@Address toAddress:@Address status:B taxiNumber:S areaId:S"
                + " standId:S queuePosition:S customerName:T phoneNumber:T comment:T passengerName:T companyName:T driverComment:T"
                + " paymentInfo:T voucherNumber:T referenceNumber:T customerId:I paid:Z confirmed:Z paymentKind:B cardNumber:T"
                + " costCenter:T projectCode:T companyId:I discountName:T tariffName:T fixedPrice:Z price:F distance:F duration:F"
                + " accountId:I tariffId:S startLatitude:F startLongitude:F endLatitude:F endLongitude:F taxiLatitude:F taxiLongitude:F"
                + " routeDistance:F routeDuration:F waitTime:S note:T priority:B externalId:T preferences:*@OrderPreference"
                + " vias:*@Via viaPassengers:*@ViaPassenger extraAddresses:*@Address source:B serviceId:I flightNumber:T email:T"
                + " carKind:B passengerCount:B luggageCount:B finishDate:D cancelReason:S rating:B tip:F acceptDate:D",
            "OrderShortInfo orderId:@OrderId date:D address:@Address status:B kind:B phoneNumber:T customerName:T comment:T"
                + " customerId:I price:F preferences:*@OrderPreference pickupDate:D taxiNumber:S",
            "OrderSummary total:I count:S",
            "OrderHistory orderId:@OrderId date:D address:T status:B kind:B",
            "Shift id:L start:D end:D areaId:S taxiNumber:S active:Z",
            "Questionnaire id:I category:S startDate:D endDate:D title:T version:I",
            "TaxiDriver id:I firstName:T lastName:T phoneNumber:T login:T licenseNumber:T email:T preferences:*@MyPreference",
            "TaxiBaseInfo taxiNumber:S id:I areaId:S driver:@TaxiDriver plateNumber:T statusSymbol:C online:Z blocked:Z available:Z"
                + " preferences:*@MyPreference drivers:*@TaxiDriver brand:T model:T color:T phoneNumber:T",
            "BlockedTaxi taxiNumber:S until:D reason:T statusSymbol:C",
            "TaxiShortInfo taxiNumber:S mode:B substate:B lastState:B state:B areaId:S available:Z statusSymbol:C",
            "TaxiInfo taxiNumber:S state:B substate:B areaId:S mode:B gpsStatus:B statusDate:D positionDate:D latitude:F longitude:F"
                + " standId:S available:Z lastSeen:D statusSymbol:C",
            "AreaInfo zones:*B taxis:*@TaxiInfo freeCount:S busyCount:S orderCount:S active:Z",
            "AreaShortInfo zoneIds:*B freeCount:S occupiedCount:S taxis:*@TaxiShortInfo totalCount:S queueCount:S queueLimit:S",
            "TaxiPosition taxiNumber:S latitude:F longitude:F areaId:S statusSymbol:C",
            "TextMessage id:I senderId:S receiverId:S date:D text:T read:Z",
            "BillHistory date:D orderNumber:T description:T address:T customerName:T number:T paymentKind:T amount:F paid:Z",
            "DriverStatement date:D number:T title:T description:T amount:F",
            "Customer id:L name:T phoneNumber:T email:T address:T company:T comment:T login:T cardNumber:T",
            "CustomerBill name:T street:T houseNumber:T city:T postalCode:T taxNumber:T customerId:I email:T paymentDays:I discount:I",
            "DriverInfo value:F code:T name:T description:T comment:T",
            "Selection orderId:@OrderId selected:Z",
        };
        for (String r : records) RECORDS.put(r.substring(0, r.indexOf(' ')), r.substring(r.indexOf(' ') + 1));

        // client -> server: opcode, the ConnectionService request it stands for, payload (the class's createBuffer)
        String[] requests = {
            "0 PositionReport latitude:F longitude:F speed:B gpsStatus:B orderPrice:F orderDistance:F meterDistance:F meterMode:S"
                + " meterState:Z f2:Z f3:Z f4:Z f5:Z meterTariff:S networkType:T accuracy:I battery:S",
            "2 SetTerminalState state:B",
            "6 GetTaxiBaseInfo taxiId:I",
            "8 SetAvailability available:Z",
            "10 Initialization",
            "12 CancelOrder reasonId:I withFee:Z byCustomer:Z noShow:Z fee:S",
            "14 TakeOrderFromStock orderId:@OrderId",
            "16 GetMessages",
            "18 SendSms message:@TextMessage recipient:T",
            "22 GetCustomer phone:T nip:T companyId:I groupId:I",
            "26 GetOrderInfo orderId:@OrderId",
            "32 GetStands all:Z standId:B",
            "34 GetAreasInfo all:Z areaId:B",
            "36 SetOrderPrice orderId:@OrderId price:F action:I",
            "38 CancelReservedOrder orderId:@OrderId reasonId:I",
            "44 GetStockOrders range:S",
            "46 GetShifts offset:S",
            "48 AssignToShift shiftId:L assign:Z",
            "50 SetOrderFromStreet pickup:Z address:T latitude:F longitude:F areaId:S zoneId:I",
            "52 GetDriverStatus",
            "54 GetDriverStatementsHistory from:D to:D",
            "56 SetTravelTime orderId:@OrderId minutes:S",
            "60 OrderArrived orderId:@OrderId",
            "62 AudioIn channel:B taxiId:S audioId:T",
            "68 SetTimeToFree minutes:S",
            "70 GetTaxiList",
            "72 GetTaxiPosition taxiId:S",
            "74 GetAreaContour areaId:B",
            "82 ConfirmMessage messageId:L",
            "84 SetOrderReminder reminderId:L orderId:@OrderId date:D",
            "86 Picture fileName:T verification:Z",
            "87 KeepAlive",
            "92 GetMyPreferences",
            "94 SetPreferences preferences:*@MyPreference",
            "96 CancelTermReservedOrder reasonId:I orderId:@OrderId",
            "98 TextMessages messages:*@TextMessage",
            "100 CloseApplication",
            "102 GetBlockedTaxis value:S",
            "104 GetNotifications",
            "106 SetStandId standId:S",
            "108 SetAddress name:T city:T street:T latitude:F longitude:F type:I",
            "110 GetQuestionnaires",
            "114 GetOrdersHistory from:D to:D",
            "118 SetAreaId areaId:B",
            "122 AskForConfirmPrice price:@DriverInfo",
            "126 AddVia orderId:@OrderId via:@Via",
            "128 AddViaPassenger orderId:@OrderId passenger:@ViaPassenger",
            "131 GetBalance",
            "133 CreateBill vehicleId:I driverId:I urgent:Z orderId:@OrderId bill:@CustomerBill name:T phone:T email:T address:T"
                + " price:F tip:F quantity:I pieces:S weight:F volume:F discount:F tax:F",
            "136 SetCarMileage mileage:I orderId:@OrderId action:I",
            "138 VoucherPaymentCompleted amount:F completed:Z voucherNumber:T transactionId:T time:L orderId:@OrderId",
            "140 CalculateRoute from:@Address to:@Address type:S",
            "142 SetOrderPaymentMethod orderId:@OrderId method:I action:I",
            "148 SetOrderCoupon code:T orderId:@OrderId discount:F",
            "152 GetBillsHistory from:D to:D",
            "154 SetAmount amount:F",
            "156 SetCustomerInCar orderId:@OrderId",
            "158 ConfirmViaPassenger orderId:@OrderId passenger:@ViaPassenger",
            "176 SetCredentials login:T password:T remember:Z",
            "178 SetPhoneNumber phoneNumber:T",
            "180 CloseReservedOrder orderId:@OrderId state:I",
            "226 GetQueue",
            "232 CheckUpdate",
            "250 Pong",
            "254 NewOrderReplay accepted:B timeout:B reasonId:I orderId:@OrderId",
        };
        for (String r : requests) put(REQUESTS, r);

        // server -> client: opcode, the app's class, payload (its rejectInput)
        String[] replies = {
            "3 DriverTripResponse accepted:B state:B previousState:B order:@Order discount:@Discount startTime:D remark:T _:S endTime:D"
                + " priority:B distance:F width:I height:S timestamp:L createdAt:D updatedAt:D closed:Z version:S code:T orders:*@Order",
            "7 TaxiInfoMessage found:B taxi:@TaxiBaseInfo",
            "9 BooleanMessage enabled:Z",
            "11 OrderListsResponse orders:*@Order reservations:*@Order",
            "13 ActiveStatusReply accepted:B state:B response:T",
            "15 TextMessage flag:B text:T",
            "17 TextListResponse messages:*@TextMessage",
            "19 SmsNotification success:Z sender:T message:@TextMessage",
            "23 CustomerResponse active:Z name:T address:T points:I rank:I customer:@Customer bill:@CustomerBill",
            "27 OrderSummaryReply order:@Order summary:@OrderSummary",
            "33 AreaListMessage stands:*@AreaShortInfo",
            "35 AreaListReply areas:*@AreaInfo",
            "37 PositionResponse accepted:B lat:F lon:F orderId:@OrderId action:I",
            "39 OrderMessage flag:B orderId:@OrderId note:T",
            "45 OrderListReply orders:*@OrderShortInfo",
            "47 ItemListResponse total:S pageNumber:S index:S shifts:*@Shift",
            "49 AuthReply ok:Z message:T",
            "51 QuantityResponse taken:Z quantity:I",
            "55 HistoryResponse items:*@DriverStatement",
            "57 OrderDateReply confirmed:B date:D order:@Order",
            "61 OrderReply order:@Order",
            "69 TimeMessage valid:B date:D",
            "71 TaxiPositionListMessage positions:*@TaxiPosition",
            "73 TaxiPositionMessage found:Z position:@TaxiPosition",
            "75 AreaReply codes:*B timestamp:D area:@Polygon",
            "83 VoidAck",
            "93 PreferenceListReply preferences:*@MyPreference selected:*I",
            "95 PreferenceListMessage flag:Z preferences:*@MyPreference",
            "97 StringFlagMessage flag:B text:T",
            "99 NullRequest",
            "101 ApprovalResponse approved:Z message:T takePhoto:Z",
            "103 BlockedTaxiListMessage flag:Z taxis:*@BlockedTaxi",
            "105 TextMessageListMessage notices:*@TextMessage",
            "107 CountMessage valid:B count:S",
            "109 BalanceReply accepted:B orderId:@OrderId areaId:I lat:F lon:F",
            "111 QuestionnaireListMessage questionnaires:*@Questionnaire",
            "115 OrderHistoryReply total:S pageSize:S _:S yearCount:S monthCount:S dayCount:S hourCount:S orders:*@OrderHistory balance:F",
            "119 StatusReply accepted:B resultCode:B flags:B timeout:B reason:T",
            "123 StatusMessage ok:B text:T",
            "129 OrderPassengerNotice accepted:B passenger:@ViaPassenger order:@Order distance:F fare:I",
            "132 AmountResponse flag:Z amount:F description:T",
            "134 TokenResponse valid:Z token:T",
            "137 LoginReply ok:B orderId:@OrderId action:I response:T",
            "141 LocationMessage valid:Z price:F distance:F duration:I",
            "143 OkTimeoutResponse ok:B method:I orderId:@OrderId action:I",
            "144 NullAck",
            "145 RangeReply min:S max:S",
            "149 DiscountMessage enabled:B text:T orderId:@OrderId discount:@Discount",
            "153 BillHistoryListMessage bills:*@BillHistory",
            "155 TextReply text:T",
            "160 OrderListMessage orders:*@Order first:*@Selection second:*@Selection",
            "177 AuthResponse success:Z token:T username:T reason:T remember:Z",
            "179 VoidResponse",
            "181 OrderResultResponse flag:B orderId:@OrderId text:T",
            "227 CountMessage2 count:S",
            "233 ConfigReply version:S enabled:Z",
            "251 Ping",
            "255 OrderResponse urgent:Z order:@Order finished:Z",
        };
        for (String r : replies) put(REPLIES, r);
    }

    private static void put(Map<Integer, String> table, String line) {
        String[] p = line.split(" ", 2);
        table.put(Integer.parseInt(p[0]), p[1]);
    }

    static String name(Map<Integer, String> table, int op) {
        String l = table.get(op);
        return l == null ? "?" : l.split(" ", 2)[0];
    }

    static String layout(Map<Integer, String> table, int op) {
        String l = table.get(op);
        return l == null || l.indexOf(' ') < 0 ? "" : l.substring(l.indexOf(' ') + 1);
    }

    /** Builds a map from name/value pairs: m("a", 1, "b", "x"). */
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    // ---- writing ----

    static byte[] encode(String layout, Map<String, Object> v) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes), layout, v);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    @SuppressWarnings("unchecked")
    static void write(DataOutputStream o, String layout, Map<String, Object> v) throws IOException {
        if (layout.isEmpty()) return;
        for (String f : layout.split(" ")) {
            int c = f.indexOf(':');
            writeValue(o, f.substring(c + 1), v == null ? null : v.get(f.substring(0, c)));
        }
    }

    @SuppressWarnings("unchecked")
    static void writeValue(DataOutputStream o, String type, Object x) throws IOException {
        switch (type.charAt(0)) {
            case 'B': o.writeByte(num(x).intValue()); break;
            case 'S': o.writeShort(num(x).intValue()); break;
            case 'I': o.writeInt(num(x).intValue()); break;
            case 'L': o.writeLong(num(x).longValue()); break;
            case 'D': o.writeLong(x instanceof Date ? ((Date) x).getTime() : num(x).longValue()); break;
            case 'F': o.writeDouble(num(x).doubleValue()); break;
            case 'Z': o.writeBoolean(x instanceof Boolean ? (Boolean) x : num(x).intValue() != 0); break;
            case 'T': o.writeUTF(x == null ? "" : x.toString()); break;
            case 'C': o.writeByte(x == null || x.toString().isEmpty() ? ' ' : x.toString().charAt(0)); break;
            case '@': write(o, RECORDS.get(type.substring(1)), (Map<String, Object>) x); break;
            case '*':
            case '#': {
                List<Object> list = x == null ? new ArrayList<>() : (List<Object>) x;
                if (type.charAt(0) == '*') o.writeShort(list.size()); else o.writeByte(list.size());
                for (Object item : list) writeValue(o, type.substring(1), item);
            } break;
            default: throw new IllegalArgumentException(type);
        }
    }

    private static Number num(Object x) {
        if (x instanceof Number) return (Number) x;
        if (x instanceof Boolean) return (Boolean) x ? 1 : 0;
        if (x instanceof String && !((String) x).isEmpty()) return Double.parseDouble((String) x);
        return 0;
    }

    // ---- reading ----

    static Map<String, Object> decode(String layout, ByteBuffer in) {
        Map<String, Object> v = new LinkedHashMap<>();
        if (layout.isEmpty()) return v;
        for (String f : layout.split(" ")) {
            int c = f.indexOf(':');
            v.put(f.substring(0, c), readValue(in, f.substring(c + 1)));
        }
        return v;
    }

    static Object readValue(ByteBuffer in, String type) {
        switch (type.charAt(0)) {
            case 'B': return in.get() & 0xFF;
            case 'S': return in.getShort() & 0xFFFF;
            case 'I': return in.getInt();
            case 'L':
            case 'D': return in.getLong();
            case 'F': return in.getDouble();
            case 'Z': return in.get() != 0;
            case 'T': {
                byte[] b = new byte[in.getShort() & 0xFFFF];
                in.get(b);
                return new String(b, StandardCharsets.UTF_8);
            }
            case 'C': return String.valueOf((char) (in.get() & 0xFF));
            case '@': return decode(RECORDS.get(type.substring(1)), in);
            case '*':
            case '#': {
                int n = type.charAt(0) == '*' ? in.getShort() & 0xFFFF : in.get() & 0xFF;
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < n; i++) list.add(readValue(in, type.substring(1)));
                return list;
            }
            default: throw new IllegalArgumentException(type);
        }
    }
}
