/*
 * Maps a numeric opcode from the wire to a freshly built message codec and has that codec decode
 * its payload from the caller's buffer. The switch only picks the concrete class, and all byte
 * reading happens inside the chosen codec's readPayload. The factory's only field is INSTANCE, so
 * create keeps no state between calls and each call works only on the buffer passed to it.
 */
package app.network.message;

import app.network.error.UnknownMessageException;
import app.network.error.MessageParseException;
import com.quanenor.terminal.util.ByteQueue;

public class MessageFactory {
    /**
     * Created eagerly when the class is initialized, so it already exists before any call to
     * getInstance and needs no lazy check.
     */
    public static final MessageFactory INSTANCE = new MessageFactory();

    /**
     * The constructor is private, so INSTANCE is the only factory that can exist.
     */
    private MessageFactory() {
    }

    /**
     * Returns the eagerly built INSTANCE, and the lock taken here guards no state because the
     * field is final.
     */
    public static synchronized MessageFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Builds a new codec for every call and lets it consume the payload. An unknown opcode throws
     * UnknownMessageException before any byte of the buffer is read. A MessageParseException from
     * the codec propagates, and no message is returned. Each class built here sets its own message id
     * to the case value that builds it; AreaListMessage, for example, uses 33. A new opcode
     * therefore needs both a case here and a matching message id in its class. Case order does not
     * affect which branch runs, so the cases need not stay sorted.
     */
    public MessageCodec create(int opcode, ByteQueue buffer) throws UnknownMessageException, MessageParseException {
        // Every non-default branch assigns this variable and the default branch throws, which is
        // what lets the compiler accept its use after the switch.
        MessageCodec message;
        switch (opcode) {
            case 1:
                message = new OrderDetailsReply();
                break;
            case 3:
                message = new DriverTripResponse();
                break;
            case 5:
                message = new TaxiInfoListMessage();
                break;
            // IntMessage overrides only createBuffer, so decoding it runs the readPayload
            // inherited from MessageCodec, and no code in IntMessage sets value.
            case 6:
                message = new IntMessage();
                break;
            // TaxiInfoMessage reads a flag byte, where any nonzero value means true, followed by
            // one base taxi info record.
            case 7:
                message = new TaxiInfoMessage();
                break;
            case 9:
                message = new BooleanMessage();
                break;
            case 11:
                message = new OrderListsResponse();
                break;
            case 13:
                message = new ActiveStatusReply();
                break;
            // TextMessage reads a flag byte and then a string, and its text starts as an empty
            // string before decoding.
            case 15:
                message = new TextMessage();
                break;
            case 17:
                message = new TextListResponse();
                break;
            case 19:
                message = new SmsNotification();
                break;
            case 21:
                message = new EntryListResponse();
                break;
            case 23:
                message = new CustomerResponse();
                break;
            case 25:
                message = new CodeResponse();
                break;
            case 27:
                message = new OrderSummaryReply();
                break;
            case 29:
                message = new LabelReply();
                break;
            case 121:
                message = new StringMessage();
                break;
            case 31:
                message = new AckResponse2();
                break;
            // AreaListMessage consumes a nested layout of an area count and then, for each area,
            // its zone bytes, counters and taxi records, so one wrong count misplaces every read
            // after it.
            case 33:
                message = new AreaListMessage();
                break;
            case 35:
                message = new AreaListReply();
                break;
            case 37:
                message = new PositionResponse();
                break;
            // OrderMessage reads a flag byte, an order id and a note, replacing the non-null
            // defaults its fields start with.
            case 39:
                message = new OrderMessage();
                break;
            case 41:
                message = new OrderIdListReply();
                break;
            // PreferenceReadMessage reads a count and that many preference records, with no
            // leading flag, unlike opcode 95.
            case 43:
                message = new PreferenceReadMessage();
                break;
            case 45:
                message = new OrderListReply();
                break;
            case 47:
                message = new ItemListResponse();
                break;
            case 49:
                message = new AuthReply();
                break;
            case 51:
                message = new QuantityResponse();
                break;
            case 53:
                message = new PassengerListMessage();
                break;
            case 54:
                message = new PeriodRequest();
                break;
            case 55:
                message = new HistoryResponse();
                break;
            case 57:
                message = new OrderDateReply();
                break;
            case 59:
                message = new StringListMessage();
                break;
            case 61:
                message = new OrderReply();
                break;
            // IdCodeMessage is the only codec shown here that overrides both readPayload and
            // createBuffer, so the same class decodes here and can encode the same fields.
            case 62:
                message = new IdCodeMessage();
                break;
            // BooleanMessage2 reads one byte, and any nonzero value such as 1 or 255 sets flag to
            // true.
            case 63:
                message = new BooleanMessage2();
                break;
            case 65:
                message = new EmptyAck();
                break;
            case 67:
                message = new TaxiStateResponse();
                break;
            case 69:
                message = new TimeMessage();
                break;
            case 71:
                message = new TaxiPositionListMessage();
                break;
            case 73:
                message = new TaxiPositionMessage();
                break;
            case 75:
                message = new AreaReply();
                break;
            case 77:
                message = new TaxiInfoResponse2();
                break;
            case 79:
                message = new FlagResponse();
                break;
            case 81:
                message = new TaxiInfoResponse();
                break;
            case 82:
                message = new TimestampRequest();
                break;
            case 83:
                message = new VoidAck();
                break;
            // OrderTimeMessage defines only createBuffer, so decoding it here depends on the
            // readPayload inherited from MessageCodec.
            case 84:
                message = new OrderTimeMessage();
                break;
            // TimedListMessage reads a long timestamp, then a count, then that many coordinate
            // pairs into items.
            case 85:
                message = new TimedListMessage();
                break;
            case 86:
                message = new CodeRequest();
                break;
            case 87:
                message = new KeepAliveRequest();
                break;
            case 88:
                message = new NoopResponse();
                break;
            case 89:
                message = new PingMessage();
                break;
            case 91:
                message = new ConfirmResponse();
                break;
            case 92:
                message = new SimpleRequest();
                break;
            case 93:
                message = new PreferenceListReply();
                break;
            // PreferenceSetMessage likewise defines only createBuffer, and nothing in that class
            // fills preferences from the buffer.
            case 94:
                message = new PreferenceSetMessage();
                break;
            // PreferenceListMessage reads a boolean before its count and preference records, which
            // is what sets its layout apart from opcode 43.
            case 95:
                message = new PreferenceListMessage();
                break;
            case 96:
                message = new OrderCountRequest();
                break;
            // StringFlagMessage reads a flag byte and then a string, the same field order that
            // TextMessage uses under opcode 15.
            case 97:
                message = new StringFlagMessage();
                break;
            case 98:
                message = new MessageListRequest();
                break;
            case 99:
                message = new NullRequest();
                break;
            case 100:
                message = new CloseApplicationRequest();
                break;
            case 101:
                message = new ApprovalResponse();
                break;
            case 102:
                message = new ValueRequest();
                break;
            // BlockedTaxiListMessage reads a boolean, then a count and that many blocked taxi
            // records.
            case 103:
                message = new BlockedTaxiListMessage();
                break;
            case 104:
                message = new ClientStatusRequest();
                break;
            case 105:
                message = new TextMessageListMessage();
                break;
            case 106:
                message = new CountRequest();
                break;
            case 107:
                message = new CountMessage();
                break;
            case 108:
                message = new DestinationAddressRequest();
                break;
            case 109:
                message = new BalanceReply();
                break;
            case 110:
                message = new BareRequest();
                break;
            // QuestionnaireListMessage reads a count and that many questionnaire records into a
            // list that starts empty.
            case 111:
                message = new QuestionnaireListMessage();
                break;
            case 112:
                message = new IntPairRequest();
                break;
            case 113:
                message = new BooleanResponse();
                break;
            case 114:
                message = new DateRangeRequest();
                break;
            case 115:
                message = new OrderHistoryReply();
                break;
            case 117:
                message = new ReasonListMessage();
                break;
            case 224:
                message = new EmptyRequest();
                break;
            case 228:
                message = new EmptyRequest4();
                break;
            case 118:
                message = new IntRequest();
                break;
            case 119:
                message = new StatusReply();
                break;
            case 122:
                message = new DriverInfoRequest();
                break;
            case 123:
                message = new StatusMessage();
                break;
            case 144:
                message = new NullAck();
                break;
            case 126:
                message = new OrderViaRequest();
                break;
            case 127:
                message = new OrderResponse2();
                break;
            case 128:
                message = new OrderPassengerRequest();
                break;
            case 129:
                message = new OrderPassengerNotice();
                break;
            // NoOpMessage has an empty readPayload, so the buffer is not touched at all for this
            // opcode.
            case 130:
                message = new NoOpMessage();
                break;
            case 131:
                message = new BalanceRequest();
                break;
            case 132:
                message = new AmountResponse();
                break;
            case 133:
                message = new OrderDetailsRequest();
                break;
            case 134:
                message = new TokenResponse();
                break;
            case 135:
                message = new SimpleReply();
                break;
            case 136:
                message = new OrderRequest();
                break;
            case 137:
                message = new LoginReply();
                break;
            case 138:
                message = new OrderUpdateMessage();
                break;
            case 139:
                message = new AckResponse3();
                break;
            case 140:
                message = new OrderAddressRequest();
                break;
            case 141:
                message = new LocationMessage();
                break;
            case 143:
                message = new OkTimeoutResponse();
                break;
            case 145:
                message = new RangeReply();
                break;
            // DiscountKeyRequest overrides only createBuffer, so it decodes through the inherited
            // readPayload, while opcode 149 is the one that reads discount data.
            case 148:
                message = new DiscountKeyRequest();
                break;
            // DiscountMessage reads a flag byte, a text, an order id that it discards, and a
            // discount record.
            case 149:
                message = new DiscountMessage();
                break;
            case 150:
                message = new SilentResponse();
                break;
            case 151:
                message = new EmptyAckResponse();
                break;
            // DateRangeMessage only writes its dates, so both dates keep their construction time,
            // and no code in that class changes them while decoding.
            case 152:
                message = new DateRangeMessage();
                break;
            // BillHistoryListMessage reads a count and that many bill history records.
            case 153:
                message = new BillHistoryListMessage();
                break;
            case 155:
                message = new TextReply();
                break;
            // OrderListMessage reads its orders and two lists of id and flag pairs, then sorts the
            // orders before create returns, so the caller receives them already ordered.
            case 160:
                message = new OrderListMessage();
                break;
            case 161:
                message = new TextMessageResponse();
                break;
            // InfoLogMessage replaces its default record with one info log record read from the
            // buffer.
            case 162:
                message = new InfoLogMessage();
                break;
            case 163:
                message = new PositionResponse2();
                break;
            case 177:
                message = new AuthResponse();
                break;
            case 179:
                message = new VoidResponse();
                break;
            case 181:
                message = new OrderResultResponse();
                break;
            case 217:
                message = new NoOpAck();
                break;
            case 219:
                message = new DriverNotice();
                break;
            case 221:
                message = new StringPairResponse();
                break;
            // EmptyQueryMessage writes an empty payload and defines no readPayload of its own.
            case 222:
                message = new EmptyQueryMessage();
                break;
            // OrderDetailMessage reads an order record, two booleans, a string and two more
            // booleans, strictly in that order.
            case 223:
                message = new OrderDetailMessage();
                break;
            case 225:
                message = new AckResponse();
                break;
            // CountMessage2 reads a single count into its count field.
            case 227:
                message = new CountMessage2();
                break;
            case 229:
                message = new StringResponse();
                break;
            case 231:
                message = new AckMessage();
                break;
            case 232:
                message = new ResetRequest();
                break;
            case 233:
                message = new ConfigReply();
                break;
            case 235:
                message = new SizeResponse();
                break;
            // EmptyResponseMessage, like opcode 222, has only an empty createBuffer and inherits
            // readPayload.
            case 236:
                message = new EmptyResponseMessage();
                break;
            case 237:
                message = new StatusResponse();
                break;
            case 239:
                message = new FlagAck();
                break;
            case 241:
                message = new OrderNoteReply();
                break;
            case 243:
                message = new NameReply();
                break;
            case 245:
                message = new OrderConfirmResponse();
                break;
            case 247:
                message = new CountReply();
                break;
            case 249:
                message = new CodeReply();
                break;
            case 251:
                message = new VoidRequest();
                break;
            case 253:
                message = new SmsListResponse();
                break;
            case 255:
                message = new OrderResponse();
                break;
            // Reached for any opcode not listed, including negative values and ids such as 32 or
            // 226 that codecs use as their message id but that this switch never builds.
            default:
                throw new UnknownMessageException();
        }
        // Dispatches to the concrete class's readPayload when that class overrides it, and
        // otherwise to the one inherited from MessageCodec.
        message.readPayload(buffer);
        return message;
    }
}
