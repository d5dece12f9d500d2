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
 * The bytes of the wire: the toy RSA of crypto.rsa.RsaCodec / StateResources and one table of layouts. Records follow
 * the layout comments above app.network.message.MessageCodec's readers (same field names); requests follow the
 * classes' createBuffer as ConnectionService fills them, replies their readPayload as app.connection.MessageHandler
 * reads them (field for field, same order). A layout is "name:type ..." with type B u8, S u16, I i32, L i64,
 * F double, D date (long ms), Z bool, T string (u16 length + UTF-8), @Rec a record below, *X a u16-counted list
 * of X, #B a u8-counted list of u8; "_" is a field the app reads and drops. Values are maps; a missing value goes
 * out as 0 / "" / false / empty.
 */
final class Wire {
    static final BigInteger N = new BigInteger("2655586961"), E = new BigInteger("65537"), D = new BigInteger("2637531737");

    /** Every 2-byte big-endian pair m becomes m^e mod n as a u32 (the app decrypts with d); an odd length gets one pad byte. */
    static byte[] encrypt(byte[] plain) {
        ByteBuffer out = ByteBuffer.allocate((plain.length + 1) / 2 * 4);
        for (int i = 0; i < plain.length; i += 2) {
            int m = (plain[i] & 0xFF) << 8 | (i + 1 < plain.length ? plain[i + 1] & 0xFF : 0);
            out.putInt(BigInteger.valueOf(m).modPow(E, N).intValue());
        }
        return out.array();
    }

    /** Every u32 c becomes the 2 bytes of c^d mod n (the app encrypted with e). */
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
            "SessionInfo createdAt:D closedAt:D comment:T ticketNumber:S stateCode:B ticketSuffix:T",
            "Point latitude:F longitude:F",
            "MyPreference id:I name:T active:Z visible:Z editable:Z order:S",
            "Address addressId:L city:T street:T areaId:S streetNumber:I streetNumberMore:T name:T lat:F lng:F comment:T district:T"
                + " postCode:T sequence:S",
            "OrderHistory orderId:@OrderId pickupDate:D from:T state:B source:B",
            "OrderId orderId:L",
            "OrderPreference preferenceId:I name:T visible:Z areaPreference:Z",
            "OrderShortInfo orderId:@OrderId pickupDate:D address:@Address state:B pickupNote:T price:F"
                + " preferences:*@OrderPreference dueDate:D priority:B paymentStatus:B count:S vehicleInfo:T extraInfo:T",
            "OrderSummary pendingCount:I completedCount:S",
            "Order orderId:@OrderId riseDate:D pickupDate:D from:@Address to:@Address state:B customerName:T phoneNumber:T"
                + " orderComment:T customerCompanyName:T addressComment:T voucherData:T qrcode:T ref1:T invoiceIsCashless:Z"
                + " paymentMethod:B espagoClientId:T ref2:T invoiceId:I discountKey:T taximeterSetup:T fixedPrice:F price:F"
                + " fixedPriceDistance:I fixedPriceTime:I priceType:S waitTime:S customerComment:T priority:B sourceEmaName:T"
                + " preferences:*@OrderPreference vias:*@Via viaPassengers:*@ViaPassenger viaSimples:*@Address source:B customerEmail:T"
                + " phoneNumberSecondary:T workerId:T customerOrdersCount:S customerBadOrdersCount:S customerOkOrdersCount:S"
                + " taxisQuantity:B driverPriority:B customerInCar:Z voucherOrigin:T isTermReserved:Z estimatedPrice:F calculatedPrice:F"
                + " extraCharge:F baseRate:F tariffRate:F surcharge:F priceBeforeDiscount:F discountPrice:F discountValue:F discountType:B"
                + " selection:B notification:B waitState:B lastUpdate:D lastSync:D deliveryPaymentMethod:B deliveryPrice:F",
            "Questionnaire questionnaireId:I status:S startDate:D endDate:D title:T scale:B",
            "Shift id:L startTime:D endTime:D stopCount:S rideCount:S closed:Z",
            "TaxiBaseInfo infoId:S driver:@TaxiDriver plateNumber:T label:T online:Z busy:Z preferences:*@MyPreference"
                + " drivers:*@TaxiDriver brand:T car:T color:T version:I seats:S luggage:S wheelchairAccess:Z petsAllowed:Z smoking:Z"
                + " note:T extraOne:T extraTwo:T baseCode:T orderReserved:Z externalFleet:Z billsEnabled:Z billHistoryAllowed:Z",
            "BlockedTaxi number:S blockedSince:D note:T suffix:T",
            "TaxiDriver id:I firstName:T lastName:T phoneNumber:T login:T licenseNumber:T email:T preferences:*@MyPreference",
            "TaxiShortInfo number:S group:B colorRed:S suffix:T colorGreen:S alpha:B sortOrder:B hasSuffix:Z",
            "Polygon sequence:B points:*@Point",
            "TaxiInfo vehicle:@TaxiShortInfo createdAt:D updatedAt:D latitude:F longitude:F lastSeen:D rating:S capacity:S",
            "AreaInfo zoneIds:*B taxis:*@TaxiInfo freeCount:S occupiedCount:S totalCount:S enabled:Z",
            "TaxiPosition index:S lat:F lng:F accuracy:B label:T",
            "TextMessage messageId:I senderId:S recipientId:S date:D text:T read:Z visible:Z delivered:Z",
            "ItemIdList count:B ids:#B",
            "ViaPassenger id:L sequence:L startPlaceId:L endPlaceId:L arrivalTime:D startTime:D endTime:D fullName:T phone:T note:T"
                + " email:T",
            "BillHistory created:D addressFrom:T billNumber:T price:F addressTo:T customerPhoneNumber:T customerNip:T hash:T"
                + " partOfCollectiveInvoice:Z",
            "Via id:L orderId:L city:T zoneId:S street:T latitude:F longitude:F description:T number:S arrivalDate:D departureDate:D"
                + " kind:B waitMinutes:S targetLongitude:F plannedDate:D passengerCount:S confirmed:Z name:T stopIndex:S luggageCount:S"
                + " targetLatitude:F",
            "DriverInfo balance:F driverName:T phone:T email:T address:T",
            "CustomerBill name:T street:T houseNumber:T city:T postCode:T nip:T customerId:I email:T paymentDays:I discount:I"
                + " deliveryType:I billCompanyId:I billGroupId:I billGroupName:T",
            "Customer id:L name:T phoneNumber:T email:T street:T company:T comment:T login:T cardNumber:T nip:T city:T postCode:T",
            "Discount value:F label:T valueType:S",
            "AudioLabel label:T count:S date:D",
            "DriverStatement created:D number:T name:T value:F hash:T",
            "InfoLog type:B text:T orderId:@OrderId message:@TextMessage amount:F balance:F timestamp:D",
            "Selection orderId:@OrderId selected:Z",
            "Slot from:I to:B _:B label:T",
            "StandInfo zoneIds:*B freeCount:S occupiedCount:S taxis:*@TaxiShortInfo totalCount:S queueCount:S queueLimit:S",
        };
        for (String r : records) RECORDS.put(r.substring(0, r.indexOf(' ')), r.substring(r.indexOf(' ') + 1));

        // client -> server: opcode, the ConnectionService request it stands for, payload (the class's createBuffer)
        String[] requests = {
            "0 PositionReport latitude:F longitude:F cancelled:B speed:B price:F distanceMeters:F meterKm:F tariffZone:S"
                + " meterRunning:Z meterPaused:Z flag3:Z flag4:Z flag5:Z accuracy:S network:T mileage:I battery:S",
            "2 SetTerminalState state:B",
            "6 GetTaxiBaseInfo taxiId:I",
            "8 SetPanic enabled:Z",
            "10 GetTermOrders",
            "12 CancelOrder reasonId:I handOver:Z wrongAddress:Z noCustomer:Z taxiId:S",
            "14 TakeOrderFromStock orderId:@OrderId",
            "16 GetInstructions",
            "18 SendSms message:@TextMessage recipient:T",
            "22 GetCustomer phone:T nip:T billCompanyId:I billGroupId:I",
            "24 SetOrderFlowStep step:B",
            "26 GetOrderInfo orderId:@OrderId",
            "28 Bell",
            "32 GetAreas all:Z areaId:B",
            "34 GetAreasInfo all:Z areaId:B",
            "36 SetOrderPrice orderId:@OrderId price:F action:I",
            "38 CancelReservation orderId:@OrderId reasonId:I",
            "44 GetStockOrders range:S",
            "46 GetShifts offset:S",
            "48 AssignToShift shiftId:L assign:Z",
            "50 SetOrderFromStreet pickup:Z address:T latitude:F longitude:F areaId:S zoneId:I",
            "52 GetLastOrders",
            "54 GetDriverStatementsHistory from:D to:D",
            "56 SetTravelTime orderId:@OrderId minutes:S",
            "60 SetCustomerInCar orderId:@OrderId",
            "62 AudioIn channel:B taxiId:S audioId:T",
            "68 SetTimeToFree minutes:S",
            "70 GetTaxiPositions",
            "72 GetTaxiPosition taxiId:S",
            "74 GetAreaContour areaId:B",
            "78 SetDestinationArea areaId:B",
            "82 ConfirmMessage messageId:L",
            "84 SetOrderReminder reminderId:L orderId:@OrderId date:D",
            "86 Picture fileName:T verification:Z",
            "87 KeepAlive",
            "89 Ping",
            "92 GetMyPreferences",
            "94 SetPreferences preferences:*@MyPreference",
            "96 CancelTermReservation reasonId:I orderId:@OrderId",
            "98 TextMessages messages:*@TextMessage",
            "100 CloseApplication",
            "102 GetBlockedTaxis value:S",
            "104 GetDashboard",
            "106 SetStandId standId:S",
            "108 SetDestinationAddress houseNumber:T city:T street:T latitude:F longitude:F type:I",
            "110 GetQuestionnaires",
            "112 QuestionnaireAnswer questionnaireId:I answer:I",
            "114 GetOrdersHistory from:D to:D",
            "116 Initialization",
            "118 SetAreaId areaId:B",
            "120 GetAreaPause",
            "122 AskForConfirmPrice price:@DriverInfo",
            "124 Logout",
            "126 AddVia orderId:@OrderId via:@Via",
            "128 AddViaPassenger orderId:@OrderId passenger:@ViaPassenger",
            "131 GetBalance",
            "133 CreateBill serviceType:I deliveryType:I collective:Z orderId:@OrderId bill:@CustomerBill from:T phone:T email:T to:T"
                + " price:F tip:F distance:I time:S weight:F volume:F discount:F tax:F",
            "135 StillAtWork",
            "136 SetCarMileage mileage:I orderId:@OrderId action:I",
            "138 VoucherPaymentCompleted amount:F completed:Z voucherNumber:T transactionId:T time:L orderId:@OrderId",
            "140 CalculateRoute from:@Address to:@Address type:S",
            "142 SetOrderPaymentMethod orderId:@OrderId action:I method:I",
            "148 SetDiscountKey code:T orderId:@OrderId discount:F",
            "152 GetBillsHistory from:D to:D",
            "154 SetAmount amount:F",
            "156 OrderArrived orderId:@OrderId",
            "158 ConfirmViaPassenger orderId:@OrderId passenger:@ViaPassenger",
            "164 OrderTaxi street:T houseNumber:T city:T latitude:F longitude:F comment:T phone:T",
            "166 SetDriver driver:I",
            "176 SetCredentials login:T password:T remember:Z",
            "178 SetPhoneNumber phoneNumber:T",
            "180 CloseReservation orderId:@OrderId state:I",
            "222 ReportBadOrder",
            "224 ClearOrders",
            "226 GetMessages",
            "232 PauseTaximeter",
            "236 TimeUpdate",
            "250 Pong",
            "254 NewOrderReplay accepted:B timeout:B reasonId:I orderId:@OrderId",
        };
        for (String r : requests) put(REQUESTS, r);

        // server -> client: opcode, the app's class, payload (its readPayload)
        String[] replies = {
            "1 Status areaId:B destinationAreaId:B gpsAreaId:B channel:B queuePosition:S queuePositionByTime:S standId:S"
                + " standQueuePosition:S prepaid:Z routeCode:S zoneCode:S urgent:Z pickupTime:D dropTime:D _:Z areaInfo:@AreaInfo"
                + " termOrderIds:*@OrderId tariffZones:*@ItemIdList distance:F order:@Order orderId:@OrderId paymentType:B"
                + " discount:@Discount confirmed:Z price:F",
            "3 DriverTripResponse fromStreet:B state:B previousState:B order:@Order discount:@Discount arrivalTime:D remark:T _:S"
                + " sessionEnd:D destinationAreaId:B distance:F width:I height:S timestamp:L createdAt:D updatedAt:D closed:Z"
                + " version:S code:T orders:*@Order",
            "7 TaxiInfoMessage found:B taxi:@TaxiBaseInfo",
            "9 BooleanMessage enabled:Z",
            "11 OrderListsResponse others:*@Order mine:*@Order",
            "13 ActiveStatusReply accepted:B state:B response:T",
            "15 TextMessage flag:B text:T",
            "17 TextListResponse messages:*@TextMessage",
            "19 SmsNotification sendByPhone:Z number:T message:@TextMessage",
            "23 CustomerResponse active:Z name:T address:T points:I rank:I customer:@Customer bill:@CustomerBill",
            "27 OrderSummaryReply order:@Order summary:@OrderSummary",
            "29 LabelReply label:T",
            "33 AreaListMessage stands:*@StandInfo",
            "35 AreaListReply areas:*@AreaInfo",
            "37 PositionResponse accepted:B price:F priceBeforeDiscount:F orderId:@OrderId action:I",
            "39 OrderMessage flag:B orderId:@OrderId note:T",
            "45 OrderListReply orders:*@OrderShortInfo",
            "47 ItemListResponse total:S pageNumber:S index:S shifts:*@Shift",
            "49 AuthReply ok:Z message:T",
            "51 QuantityResponse taken:Z action:I",
            "53 PassengerListMessage lastOrders:*@SessionInfo",
            "55 HistoryResponse items:*@DriverStatement",
            "57 OrderDateReply confirmed:B date:D order:@Order",
            "59 StringListMessage steps:*T",
            "61 OrderReply order:@Order",
            "69 TimeMessage valid:B date:D",
            "71 TaxiPositionListMessage positions:*@TaxiPosition",
            "73 TaxiPositionMessage found:Z position:@TaxiPosition",
            "75 AreaReply codes:*B timestamp:D area:@Polygon",
            "77 TaxiInfoResponse2 success:Z baseInfo:@TaxiBaseInfo taxiInfo:@TaxiInfo",
            "81 TaxiInfoResponse success:Z taxiInfo:@TaxiInfo",
            "83 VoidAck",
            "85 TimedListMessage timestamp:L points:*@Point",
            "93 PreferenceListReply preferences:*@MyPreference selected:*I",
            "95 PreferenceListMessage flag:Z preferences:*@MyPreference",
            "97 StringFlagMessage flag:B text:T",
            "99 NullRequest",
            "101 ApprovalResponse approved:Z message:T takePhoto:Z",
            "103 BlockedTaxiListMessage flag:Z taxis:*@BlockedTaxi",
            "105 TextMessageListMessage notices:*@TextMessage",
            "161 TextMessageResponse message:@TextMessage",
            "237 AudioMessage channel:B taxiId:S audio:@AudioLabel",
            "107 CountMessage valid:B standId:S",
            "109 BalanceReply accepted:B orderId:@OrderId action:I lat:F lon:F",
            "111 QuestionnaireListMessage questionnaires:*@Questionnaire",
            "113 BooleanResponse result:Z",
            "115 OrderHistoryReply okSystem:S okDriver:S notOk:S byTransfer:S byResignation:S deleted:S byNotTaxi:S"
                + " orders:*@OrderHistory amount:F",
            "117 ReasonListMessage reasons:*@Slot",
            "119 StatusReply accepted:B areaId:B destinationAreaId:B gpsAreaId:B reason:T",
            "121 StringMessage text:T",
            "123 StatusMessage ok:B text:T",
            "127 OrderResponse2 success:Z order:@Order",
            "130 NoOpMessage",
            "129 OrderPassengerNotice accepted:B passenger:@ViaPassenger order:@Order distance:F fare:I",
            "132 AmountResponse flag:Z amount:F description:T",
            "134 TokenResponse valid:Z token:T",
            "137 LoginReply ok:B orderId:@OrderId action:I response:T",
            "139 AckResponse3",
            "141 LocationMessage valid:Z price:F distance:F duration:I",
            "143 OkTimeoutResponse ok:B method:I orderId:@OrderId action:I",
            "144 NullAck",
            "145 RangeReply min:S max:S",
            "150 SilentResponse",
            "149 DiscountMessage enabled:B text:T orderId:@OrderId discount:@Discount",
            "153 BillHistoryListMessage bills:*@BillHistory",
            "155 TextReply text:T",
            "160 OrderListMessage orders:*@Order first:*@Selection second:*@Selection",
            "162 InfoLogMessage infoLog:@InfoLog",
            "163 PositionResponse2 taxiId:S lat:F lng:F description:T",
            "177 AuthResponse success:Z token:T username:T reason:T remember:Z",
            "179 VoidResponse",
            "181 OrderResultResponse flag:B orderId:@OrderId text:T",
            "223 OrderDetailMessage order:@Order accepted:Z forced:Z text:T termReservation:Z fourth:Z",
            "245 OrderConfirmResponse order:@Order confirmed:Z",
            "251 Ping",
            "243 NameReply name:T _:S code:S",
            "247 CountReply count:B",
            "253 SmsListResponse messages:*@TextMessage",
            "255 OrderResponse reservation:Z order:@Order termReservation:Z",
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
