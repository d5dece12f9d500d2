/*
 * Dispatches each server message by its numeric id in handleMessage. A case casts the message to
 * the one class it expects and stores what it carries in the TaxiState singleton, in this
 * handler's own fields, in the contour, notice, text message or order tables, or in
 * AppPreferences. It then notifies the screen through the TerminalBroadcaster that getScreen hands
 * out. Several cases build on earlier messages: the timestamp from 85 is written when the last
 * contour of 75 arrives, 81 fills the details shown with 7, 59 installs the flow that 3 resets,
 * and 13 records the cancel that 3 checks.
 */
package app.connection;

import android.content.Context;

import app.broadcast.TerminalBroadcaster;
import app.network.message.ActiveStatusReply;
import app.network.message.AmountResponse;
import app.network.message.ApprovalResponse;
import app.network.message.AreaListMessage;
import app.network.message.AreaListReply;
import app.network.message.AreaReply;
import app.network.message.AuthReply;
import app.network.message.BalanceReply;
import app.network.message.BillHistoryListMessage;
import app.network.message.BlockedTaxiListMessage;
import app.network.message.BooleanMessage;
import app.network.message.BooleanResponse;
import app.network.message.CountMessage;
import app.network.message.CountReply;
import app.network.message.CustomerResponse;
import app.network.message.DiscountMessage;
import app.network.message.DriverTripResponse;
import app.network.message.HistoryResponse;
import app.network.message.InfoLogMessage;
import app.network.message.ItemListResponse;
import app.network.message.LabelReply;
import app.network.message.LocationMessage;
import app.network.message.LoginReply;
import app.network.message.MessageCodec;
import app.network.message.NameReply;
import app.network.message.OkTimeoutResponse;
import app.network.message.OrderConfirmResponse;
import app.network.message.OrderDateReply;
import app.network.message.OrderDetailMessage;
import app.network.message.OrderDetailsReply;
import app.network.message.OrderHistoryReply;
import app.network.message.OrderListMessage;
import app.network.message.OrderListReply;
import app.network.message.OrderListsResponse;
import app.network.message.OrderMessage;
import app.network.message.OrderPassengerNotice;
import app.network.message.OrderReply;
import app.network.message.OrderResponse;
import app.network.message.OrderResponse2;
import app.network.message.OrderResultResponse;
import app.network.message.OrderSummaryReply;
import app.network.message.PassengerListMessage;
import app.network.message.PositionResponse;
import app.network.message.PositionResponse2;
import app.network.message.PreferenceListMessage;
import app.network.message.PreferenceListReply;
import app.network.message.PreferenceReadMessage;
import app.network.message.QuantityResponse;
import app.network.message.QuestionnaireListMessage;
import app.network.message.RangeReply;
import app.network.message.ReasonListMessage;
import app.network.message.SmsListResponse;
import app.network.message.SmsNotification;
import app.network.message.StatusMessage;
import app.network.message.StatusReply;
import app.network.message.StatusResponse;
import app.network.message.StringFlagMessage;
import app.network.message.StringListMessage;
import app.network.message.StringMessage;
import app.network.message.StringPairResponse;
import app.network.message.StringResponse;
import app.network.message.TaxiInfoMessage;
import app.network.message.TaxiInfoResponse;
import app.network.message.TaxiInfoResponse2;
import app.network.message.TaxiPositionListMessage;
import app.network.message.TaxiPositionMessage;
import app.network.message.TaxiStateResponse;
import app.network.message.TextListResponse;
import app.network.message.TextMessage;
import app.network.message.TextMessageListMessage;
import app.network.message.TextMessageResponse;
import app.network.message.TimeMessage;
import app.network.message.TimedListMessage;
import app.network.message.TokenResponse;
import app.session.TaxiState;
import app.speech.queue.SpeakTask;
import app.task.ActionQueue;
import app.task.FileCache;

import com.quanenor.terminal.database.AreaContourDao;
import com.quanenor.terminal.database.Message;
import com.quanenor.terminal.database.OrderDao;
import com.quanenor.terminal.database.SmsMessageDao;
import com.quanenor.terminal.database.TextMessageDao;
import com.quanenor.terminal.service.ConnectionService;
import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.types.OrderTypeFilter;
import com.quanenor.terminal.types.SmsMessageType;
import com.quanenor.terminal.types.TaxiInfoType;
import com.quanenor.terminal.types.TextMessageType;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.OrderFlow;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns every server message the connection passes on into TaxiState updates, stored rows and
 * TerminalBroadcaster events. It runs on the connection's thread.
 */
public class MessageHandler {
    /**
     * All four DAOs and the broadcaster use the service as their Context; each DAO is opened just
     * before a write in handleMessage.
     */
    private final ConnectionService service;
    private final TerminalBroadcaster screen;
    private final AreaContourDao areaContours;
    private final TextMessageDao dashboard;
    private final SmsMessageDao messages;
    private final OrderDao orders;
    // The last taxi details (81); the base info asked for a taxi (7) is shown together with them.
    private TaxiInfoType taxiInfo = null;
    // The taximeter zone (0: not known yet) and the stand at the taxi's position (65535: none) the last status told.
    private int zone = 0;
    /**
     * Starting at 65535 makes the first real GPS stand in a status count as a change, so entering
     * a stand is asked about even on the first status.
     */
    private int gpsStandId = 65535;
    // the order of the last cancel (hand-over, bad order) the server accepted: its ride did not end here
    private OrderIDType cancelledOrderId = null;

    /**
     * Creates every collaborator once from the same service; the broadcaster built here is the
     * instance getScreen returns, so outside callers and this handler notify through one object.
     */
    public MessageHandler(ConnectionService service) {
        this.service = service;
        this.screen = new TerminalBroadcaster(service);
        this.areaContours = new AreaContourDao(service);
        this.dashboard = new TextMessageDao(service);
        this.messages = new SmsMessageDao(service);
        this.orders = new OrderDao(service);
    }

    /**
     * Returns the broadcaster created in the constructor rather than a new one.
     */
    public TerminalBroadcaster getScreen() {
        return screen;
    }

    /**
     * An order with id 0 stands for "no order".
     */
    private static OrderType present(OrderType order) {
        // Checks the order, its orderId and the numeric id in turn, so a missing order, a missing
        // id and id 0 all become null; case 3 then treats null as the taxi having no order.
        return order != null && order.orderId != null && order.orderId.orderId != 0 ? order : null;
    }

    /**
     * "1,2,7" gives [1, 2, 7]; an empty text gives an empty list.
     */
    private static List<Integer> steps(String text) {
        // Splits on commas and trims each piece, skipping blank ones: " 3, ,5" gives [3, 5]. A
        // piece that is not a number makes Integer.parseInt throw NumberFormatException, which is
        // not caught here.
        List<Integer> steps = new ArrayList<>();
        for (String step : text.split(",")) {
            if (!step.trim().isEmpty()) {
                steps.add(Integer.parseInt(step.trim()));
            }
        }
        return steps;
    }

    public void handleMessage(MessageCodec message) {
        // The shared state is read once; where a case changes it, the new values are stored before
        // the matching broadcast, so listeners reading TaxiState see them.
        TaxiState state = TaxiState.instance;
        // Each id is cast to the single message class its case expects; an id with no case reaches
        // default and is ignored.
        switch (message.getMessageId()) {
            case 144:
                // The service stops retrying before the screen shows the license or API version
                // error.
                service.stopReconnecting();
                screen.notifyInvalidLicenseNumber();
                break;
            case 145: {
                RangeReply m = (RangeReply) message;
                service.stopReconnecting();
                screen.notifyInvalidApiVersion(m.start, m.end);
                break;
            }
            // Status sent back for every position report: areas, queues, stand, term order ids, the taximeter zone and the
            // stand at the taxi's position (a change in either is told to the driver).
            case 1: {
                OrderDetailsReply m = (OrderDetailsReply) message;
                // The three area values are compared as a group: any difference stores all three
                // and sends a single notification. destinationChanged compares the new orderStatus
                // with the stored waiting value before the setters overwrite it.
                if (m.orderNumber != state.getColorFree() || m.orderStatus != state.getColorWaiting() || m.priority != state.getColorBusy()) {
                    boolean destinationChanged = m.orderStatus != state.getColorWaiting();
                    state.setColorFree(m.orderNumber);
                    state.setColorWaiting(m.orderStatus);
                    state.setColorBusy(m.priority);
                    screen.notifyAreaIdChanged(m.orderNumber, m.orderStatus, m.priority, destinationChanged, false, true, "");
                }
                // Queue positions are stored and broadcast only when either one differs from the
                // stored pair.
                if (m.stopCount != state.getCodeAccepted() || m.passengers != state.getCodeCancelled()) {
                    state.setCodeAccepted(m.stopCount);
                    state.setCodeCancelled(m.passengers);
                    screen.notifyPositionInQueueChanged(m.stopCount, m.passengers);
                }
                if (m.vehicleType != state.getColorDefault()) {
                    state.setColorDefault(m.vehicleType);
                    screen.notifyStandIdChanged(m.vehicleType);
                }
                // A zone of 0 in the message is ignored. The first nonzero zone is stored without
                // a notification and later changes notify: with zone 0, a status with 4 only
                // stores 4; a following 5 notifies 5 and stores it.
                if (m.zoneCode != 0 && m.zoneCode != zone) {
                    if (zone != 0) screen.notifyTaximeterZoneChanged(m.zoneCode);
                    zone = m.zoneCode;
                }
                // Runs only when the GPS stand differs from the last one seen. Entering a stand
                // other than the state's stand asks with true; leaving to 65535 from the state's
                // own stand asks about that stand with false. Example: state stand 5, last GPS
                // stand 65535, routeCode 12 asks (12, true); a later 65535 asks nothing, since 12
                // is not 5.
                if (m.routeCode != gpsStandId) {
                    if (m.routeCode != 65535 && m.routeCode != state.getColorDefault()) screen.notifyShowStandIdChangedQuestion(m.routeCode, true);
                    if (m.routeCode == 65535 && gpsStandId == state.getColorDefault()) screen.notifyShowStandIdChangedQuestion(gpsStandId, false);
                    gpsStandId = m.routeCode;
                }
                // The stand queue position is broadcast only on change, like the other queue
                // values.
                if (m.luggage != state.getCodeNew()) {
                    state.setCodeNew(m.luggage);
                    screen.notifyPositionInStandQueueChanged(m.luggage);
                }
                // equals compares the list contents, so the notification fires only when the ids
                // differ, not on every status.
                if (!m.orderIds.equals(state.getIgnoredOrderIds())) {
                    state.setIgnoredOrderIds(m.orderIds);
                    screen.notifyTermOrdersIdsChanged();
                }
                // Tariff zones and the area summary notification are applied on every status, with
                // no change check.
                state.setTariffZones(m.extras);
                screen.notifyAreasSummaryChanged();
                if (m.areaInfo != null) {
                    screen.notifyAreaInfoForSimpleFragmentChanged(m.areaInfo);
                }
                break;
            }
            // Terminal state, as the reply to a state change or pushed by the server.
            case 3: {
                DriverTripResponse m = (DriverTripResponse) message;
                // previous and previousState are read before any setter runs, so they hold the
                // values from before this message; the order comparisons and the ride storage
                // below rely on that.
                OrderType previous = state.getActiveOrder();
                OrderType order = present(m.order);
                int previousState = state.getTaxiStatus();
                state.setTaxiStatus(m.driverId);
                state.setArrivalTime(m.startTime);
                state.setSession(m.closed, m.endTime, m.remark);
                state.setSelectedOrder(order);
                state.setCurrentOrder(order);
                state.setDiscount(m.discount);
                state.setOpenOrders(m.orders);
                // The first open order becomes the last order; an empty list clears it.
                state.setLastOrder(m.orders.isEmpty() ? null : m.orders.get(0));
                // Example: previous id 10 and new id 11 give true, the same id 10 gives false, and
                // no new order gives false.
                boolean newOrder = order != null && (previous == null || !order.orderId.isSameId(previous.orderId));
                // The flow goes back to step 0 only when the taxi goes from no order to an order
                // or back; switching between two orders keeps the current step. Nothing happens
                // while no flow has arrived through 59.
                if (state.getSettings() != null && (order == null) != (previous == null)) {
                    state.getSettings().initStep(0);
                }
                // the ride has ended (the customer was in the car), not been cancelled: counted in the month's statistics
                if (previous != null && order == null && previous.customerInCar && !previous.orderId.isSameId(cancelledOrderId)) {
                    orders.open();
                    orders.insert(previous);
                }
                // These broadcasts come after every setter, so listeners see the new status,
                // order, open orders and discount together.
                screen.notifyTerminalStateChanged(m.driverId, m.paid, order != null, m.priority, previousState, newOrder);
                screen.notifyOrderChanged();
                screen.notifyOrderReservationChanged();
                screen.notifyDiscountChanged();
                break;
            }
            case 7: {
                TaxiInfoMessage m = (TaxiInfoMessage) message;
                // Passes the details cached by the last 81 beside the base info; the second
                // argument is null if no 81 has arrived yet.
                screen.notifyTaxiBaseInfoReceived(m.taxiInfo, taxiInfo);
                break;
            }
            // Panic switch replies (9 and 67).
            case 9: {
                BooleanMessage m = (BooleanMessage) message;
                state.setCallOngoing(m.enabled);
                screen.notifyPanicButtonEnabledChanged(m.enabled);
                break;
            }
            case 11: {
                OrderListsResponse m = (OrderListsResponse) message;
                // Both lists are stored before the single notification for the term orders.
                state.setSortedOrders(m.pickups);
                state.setSecondaryOrders(m.deliveries);
                screen.notifyTermOrdersChanged();
                break;
            }
            case 13: {
                ActiveStatusReply m = (ActiveStatusReply) message;
                if (m.active) {
                    // Keeps the state's last order id so that the following state message that
                    // drops this order does not store it as a finished ride; a later accepted
                    // cancel replaces it.
                    cancelledOrderId = state.getLastOrderId();
                }
                screen.notifyCancelOrderReplyReceived(m.active, m.count, m.label);
                break;
            }
            case 15:
                screen.notifyTakeOrderReplyReceived((TextMessage) message);
                break;
            case 17: {
                TextListResponse m = (TextListResponse) message;
                // new ArrayList copies the texts, so the receiver holds its own list rather than
                // the message's.
                screen.notifyInstructionMessagesReceived(new ArrayList<>(m.texts));
                break;
            }
            // The server asks the terminal to text a number (sender); the flag lets the phone send it.
            case 19: {
                SmsNotification m = (SmsNotification) message;
                screen.notifyServerSendSms(m.sender, m.sms.text, m.success);
                break;
            }
            case 23: {
                CustomerResponse m = (CustomerResponse) message;
                screen.notifyCustomerReplyReceived(m.active, m.name, m.address, m.points, m.rank, m.customer, m.billData);
                break;
            }
            case 27: {
                OrderSummaryReply m = (OrderSummaryReply) message;
                screen.notifyOrderReplyReceived(m.order, m.summary, m.bill);
                break;
            }
            case 29:
                screen.notifyBellReplyReceived(((LabelReply) message).label);
                break;
            case 33: {
                AreaListMessage m = (AreaListMessage) message;
                state.setShortAreas(m.areas);
                screen.notifyAreaShortInfoChanged();
                break;
            }
            case 35: {
                AreaListReply m = (AreaListReply) message;
                state.setAreas(m.areas);
                screen.notifyAreaInfoChanged();
                break;
            }
            // Price set: lat is the price, lon the price before discount.
            case 37: {
                PositionResponse m = (PositionResponse) message;
                // The prices are stored only when the server accepted; the reply is broadcast in
                // both cases with the flag, so a refusal can be shown.
                if (m.flag) {
                    state.setPrice(m.lat);
                    state.setPriceBeforeDiscount(m.lon);
                }
                screen.notifyOrderPriceSetReplyReceived(m.flag, m.stopIndex, m.orderId);
                break;
            }
            case 39: {
                OrderMessage m = (OrderMessage) message;
                screen.notifyCancelOrderReservationReplyReceived(m.flag, m.note);
                break;
            }
            case 43:
                screen.notifyMyPreferencesListReceived(new ArrayList<>(((PreferenceReadMessage) message).preferences));
                break;
            case 45: {
                OrderListReply m = (OrderListReply) message;
                state.setShortOrders(m.orders);
                screen.notifyOrdersOnStockChanged(true);
                break;
            }
            case 47:
                state.setSessionData((ItemListResponse) message);
                screen.notifyShiftsReplyReceived();
                break;
            case 49: {
                AuthReply m = (AuthReply) message;
                screen.notifyAssignToShiftReplyReceived(m.ok, m.message);
                break;
            }
            case 51: {
                QuantityResponse m = (QuantityResponse) message;
                screen.notifySetOrderFromStreetReplyReceived(m.taken, m.quantity);
                break;
            }
            case 53:
                state.setRouteStops(((PassengerListMessage) message).passengers);
                // The route stops are stored before the notification, so listeners read the new
                // list from TaxiState.
                screen.notifyLastOrdersReplyReceived();
                break;
            case 55:
                screen.notifyDriverStatementsHistoryReceived(((HistoryResponse) message).history);
                break;
            case 57: {
                OrderDateReply m = (OrderDateReply) message;
                // As in 69, 107 and 149, the state changes only on a positive reply while the
                // screen is notified either way.
                if (m.confirmed) {
                    state.setDateFrom(m.date);
                }
                screen.notifySetTravelTimeReplyReceived(m.confirmed, m.date);
                break;
            }
            // Order flow steps: the active list, then the inactive list, each as "1,2,7".
            case 59: {
                List<String> lists = ((StringListMessage) message).strings;
                // The list needs at least two strings, since get(1) throws
                // IndexOutOfBoundsException otherwise. The new flow replaces any earlier one and
                // is stored before initStep(0), so case 3 later resets this same flow.
                OrderFlow flow = new OrderFlow(service, steps(lists.get(0)), steps(lists.get(1)));
                state.setSettings(flow);
                flow.initStep(0);
                break;
            }
            case 117:
                state.setPendingMessages(((ReasonListMessage) message).reasons);
                break;
            case 61: {
                OrderReply m = (OrderReply) message;
                OrderType order = present(m.order);
                // A present order replaces the selected and current order only if TaxiState counts
                // it as the active one; the customer-in-car reply is broadcast regardless.
                if (order != null && state.isActiveOrder(order)) {
                    state.setSelectedOrder(order);
                    state.setCurrentOrder(order);
                    screen.notifyOrderChanged();
                }
                screen.notifyCustomerInCarReplyReceived();
                break;
            }
            case 67: {
                TaxiStateResponse m = (TaxiStateResponse) message;
                state.setCallOngoing(m.enabled);
                screen.notifyPanicButtonEnabledChanged(m.enabled);
                break;
            }
            case 69: {
                TimeMessage m = (TimeMessage) message;
                if (m.valid) {
                    state.setDateTo(m.date);
                }
                screen.notifySetTimeToFreeReplyReceived(m.valid, m.date);
                break;
            }
            case 71:
                // The position list is stored in TaxiState first; the notification carries no
                // data.
                state.setTaxiPositions(((TaxiPositionListMessage) message).positions);
                screen.notifyTaxiPositionsReceived();
                break;
            case 73:
                screen.notifyTaxiPositionReceived(((TaxiPositionMessage) message).position);
                break;
            // One area contour; codes lists every area id in download order. The first one clears
            // the stored contours, the last one stores the timestamp, any other asks for the next.
            case 75: {
                AreaReply m = (AreaReply) message;
                // indexOf returns -1 when the contour's sequence is missing from codes; then
                // nothing is cleared, the contour is still inserted, and the else branch writes
                // the timestamp and ends the chain.
                int index = m.codes.indexOf(m.area.sequence);
                areaContours.open();
                // Clearing only at the first id makes a full download replace the stored contours
                // while later pieces append to them.
                if (index == 0) {
                    areaContours.clear();
                }
                areaContours.insertArea(m.area);
                // Example: codes [4, 9, 2]: contour 4 clears and asks for 9, contour 9 asks for 2,
                // and contour 2 has no next, so the timestamp is written.
                if (index >= 0 && index + 1 < m.codes.size()) {
                    screen.notifyDownloadNextAreaContour(m.codes.get(index + 1));
                } else {
                    // The value written is the one case 85 stored in TaxiState, so the timestamp
                    // is saved only after the last contour is in the table.
                    service.getSharedPreferences("SharedPreferences_AreaContours", Context.MODE_PRIVATE).edit()
                            .putLong("timestamp", state.getAreaContoursTimestamp()).apply();
                }
                break;
            }
            // Initialization reply: this taxi's details; success tells a restored session. The
            // contour timestamp (85) comes before it.
            case 77: {
                TaxiInfoResponse2 m = (TaxiInfoResponse2) message;
                // Base info and preferences are stored before the completion broadcast, so
                // listeners of the initialization see them.
                state.setBaseInfo(m.baseInfo);
                AppPreferences.setMyPreferences(m.baseInfo.preferences);
                screen.notifyInitializationCompleted(m.success);
                break;
            }
            case 81: {
                TaxiInfoResponse m = (TaxiInfoResponse) message;
                // Cached for case 7, which shows these details next to the base info.
                taxiInfo = m.taxiInfo;
                screen.notifyTaxiInfoReceived(m.taxiInfo, m.success);
                break;
            }
            case 85:
                // The timestamp is only held in TaxiState here; case 75 writes it to preferences
                // after the last contour.
                state.setAreaContoursTimestamp(((TimedListMessage) message).timestamp);
                break;
            case 93:
                // Both 93 and 95 save the received preferences to AppPreferences, the store that
                // case 77 fills, before broadcasting.
                AppPreferences.setMyPreferences(((PreferenceListReply) message).preferences);
                screen.notifyMyPreferencesListReceived(((PreferenceListReply) message).preferences);
                break;
            case 95:
                AppPreferences.setMyPreferences(((PreferenceListMessage) message).preferences);
                screen.notifyMyPreferencesSaved(((PreferenceListMessage) message).flag);
                break;
            case 97: {
                StringFlagMessage m = (StringFlagMessage) message;
                screen.notifyCancelOrderTermReservationReplyReceived(m.flag, m.text);
                break;
            }
            case 99:
                screen.notifyNewMessagesSent();
                break;
            case 101: {
                ApprovalResponse m = (ApprovalResponse) message;
                screen.notifyCloseApplication(m.approved, m.message, m.confirmed);
                break;
            }
            case 103: {
                BlockedTaxiListMessage m = (BlockedTaxiListMessage) message;
                screen.notifyBlockedTaxiListReceived(m.flag, m.taxis);
                break;
            }
            // Dashboard notices: the table ends up holding exactly this list.
            case 105:
                // The whole list goes to saveAll, whereas case 161 upserts a single notice.
                dashboard.open();
                dashboard.saveAll(((TextMessageListMessage) message).textMessages);
                screen.notifyDashboardMessagesReceived();
                break;
            case 107: {
                CountMessage m = (CountMessage) message;
                // An invalid reply leaves the stand unchanged but still broadcasts the current
                // stand, so the screen shows the stored value again.
                if (m.valid) {
                    state.setColorDefault(m.count);
                }
                screen.notifyStandIdChanged(state.getColorDefault());
                break;
            }
            case 109: {
                BalanceReply m = (BalanceReply) message;
                screen.notifyDestinationAddressChanged(m.accepted, m.id, m.amount, m.total);
                break;
            }
            case 111:
                screen.notifyQuestionnairesReceived(new ArrayList<>(((QuestionnaireListMessage) message).questionnaires));
                break;
            case 113:
                screen.notifySetQuestionnaireResponseReceived(((BooleanResponse) message).result);
                break;
            case 115: {
                OrderHistoryReply m = (OrderHistoryReply) message;
                screen.notifyOrdersHistoryResponseReceived(m.total, m.pageSize, m.offset2, m.yearCount, m.monthCount, m.dayCount,
                        m.hourCount, m.balance, m.history);
                break;
            }
            // Area change: resultCode is the area, flags the destination area, timeout the GPS area.
            case 119: {
                StatusReply m = (StatusReply) message;
                // Compared with the stored destination area before the setters. On rejection
                // nothing is stored and the notification carries the old three values with
                // accepted false and the reason; destinationChanged counts only when accepted.
                boolean destinationChanged = m.flags != state.getColorWaiting();
                if (m.accepted) {
                    state.setColorFree(m.resultCode);
                    state.setColorWaiting(m.flags);
                    state.setColorBusy(m.timeout);
                }
                screen.notifyAreaIdChanged(state.getColorFree(), state.getColorWaiting(), state.getColorBusy(), m.accepted && destinationChanged,
                        true, m.accepted, m.reason);
                break;
            }
            case 121:
                screen.notifyAreaPauseReceived(((StringMessage) message).text);
                break;
            case 229:
                screen.notifyAreaPauseReceived(((StringResponse) message).text);
                break;
            case 123: {
                StatusMessage m = (StatusMessage) message;
                screen.notifyAskForConfirmPriceReplyReceived(m.ok, m.text);
                break;
            }
            // Via added: the order with its vias.
            case 127: {
                OrderResponse2 m = (OrderResponse2) message;
                // Unlike case 61, the order is not passed through present; it replaces the
                // selected and current order only on success and when it is the active order.
                if (m.success && state.isActiveOrder(m.order)) {
                    state.setSelectedOrder(m.order);
                    state.setCurrentOrder(m.order);
                    screen.notifyOrderChanged();
                }
                break;
            }
            case 129: {
                OrderPassengerNotice m = (OrderPassengerNotice) message;
                screen.notifyConfirmCodeReceived(m.passenger, m.distance, m.fare);
                break;
            }
            case 130:
                screen.notifyWhenEndReceived();
                break;
            case 132: {
                AmountResponse m = (AmountResponse) message;
                screen.notifyTaxiBalanceReceived(m.flag, m.amount, m.description);
                break;
            }
            case 134: {
                TokenResponse m = (TokenResponse) message;
                screen.notifyCreateBillReceived(m.valid, m.token);
                break;
            }
            case 137: {
                LoginReply m = (LoginReply) message;
                screen.notifySetCarMileageReplyReceived(m.loggedIn, m.userId, m.sessionToken);
                break;
            }
            case 141: {
                LocationMessage m = (LocationMessage) message;
                screen.notifyEstimatePriceReceived(m.valid, m.latitude, m.longitude, m.accuracy);
                break;
            }
            case 143: {
                OkTimeoutResponse m = (OkTimeoutResponse) message;
                screen.notifySetOrderPaymentMethodReplyReceived(m.ok, m.timeout);
                break;
            }
            case 149: {
                DiscountMessage m = (DiscountMessage) message;
                // The discount is stored and its change broadcast only when enabled; the reply
                // itself is always broadcast with the text.
                if (m.enabled) {
                    state.setDiscount(m.discount);
                    screen.notifyDiscountChanged();
                }
                screen.notifySetDiscountKeyReplyReceived(m.enabled, m.text);
                break;
            }
            case 150:
                screen.notifyWhenPickupReceived();
                break;
            case 151:
                screen.notifyShowSetOrderPrice();
                break;
            case 153:
                screen.notifyBillsHistoryResponseReceived(((BillHistoryListMessage) message).histories);
                break;
            // New orders on the stock.
            case 160: {
                OrderListMessage m = (OrderListMessage) message;
                // An empty list clears the registered flag before the indicator notification, so
                // the indicator turns off.
                state.setRegistered(!m.orders.isEmpty());
                screen.notifyNewOrdersOnStockIndicatorStateChanged();
                screen.notifyNewOrdersOnStock(m.orders);
                break;
            }
            // One dashboard notice.
            case 161: {
                TextMessageType notice = ((TextMessageResponse) message).message;
                dashboard.open();
                dashboard.upsert(notice, true);
                screen.notifyDashboardChanged(notice);
                break;
            }
            case 162:
                state.addInfoLog(((InfoLogMessage) message).infoLog);
                screen.notifyNewInfoLogReceived();
                break;
            case 163: {
                PositionResponse2 m = (PositionResponse2) message;
                screen.notifyPanicButtonAppealReceived(m.taxiId, m.lat, m.lng, m.description);
                break;
            }
            case 181: {
                OrderResultResponse m = (OrderResultResponse) message;
                screen.notifyCloseOrderReservationReplyReceived(m.success, m.errorText);
                break;
            }
            // Created order: its code and payment link.
            case 221: {
                StringPairResponse m = (StringPairResponse) message;
                // The first argument is always 0 for this reply.
                screen.notifyPaymentReplyReceived(0, m.first, m.second);
                break;
            }
            // Answer to a reservation: order, accepted, forced, reason, term reservation.
            case 223: {
                OrderDetailMessage m = (OrderDetailMessage) message;
                // A term reservation takes this branch without touching the open orders; otherwise
                // firstFlag decides whether the order is added to or updated among the open
                // orders, or removed by its id.
                if (m.thirdFlag) {
                    screen.notifyOrderTermReservationAccepted(m.order, m.firstFlag, m.secondFlag, m.text);
                } else {
                    if (m.firstFlag) {
                        state.upsertOpenOrder(m.order);
                    } else {
                        state.removeOpenOrder(m.order.orderId);
                    }
                    screen.notifyOrderReservationChanged();
                    screen.notifyShowNewOrderReservationAcceptedDialog(m.order, m.firstFlag, m.secondFlag, m.text);
                }
                break;
            }
            case 231:
                screen.notifyServerForceCloseApplication();
                break;
            // Dispatcher audio: downloaded, then played.
            case 237:
                // The lambda runs when the download hands over the local path, and
                // System.currentTimeMillis() is read then, so the speak task carries that moment,
                // not the message's arrival.
                FileCache.getInstance().download(((StatusResponse) message).status,
                        path -> ActionQueue.getInstance().enqueue(new SpeakTask(System.currentTimeMillis(), path)));
                break;
            case 243: {
                NameReply m = (NameReply) message;
                // The name and code are stored in TaxiState before the message box is shown.
                state.setErrorInfo(m.name, m.code);
                screen.notifyShowMessageBox(m.name, m.code);
                break;
            }
            // Order data modified by the dispatcher; confirmed asks for the alert.
            case 245: {
                OrderConfirmResponse m = (OrderConfirmResponse) message;
                // An order that is not the active one is handled as a reservation among the open
                // orders.
                boolean reserved = !state.isActiveOrder(m.order);
                OrderType old = state.getActiveOrder();
                if (reserved) {
                    old = null;
                    // The loop keeps the last open order with the same id and runs before
                    // upsertOpenOrder, so old is the copy from before the change; with no match
                    // old stays null.
                    for (OrderType order : state.getOpenOrders()) {
                        if (order.orderId.isSameId(m.order.orderId)) {
                            old = order;
                        }
                    }
                    state.upsertOpenOrder(m.order);
                } else {
                    state.setSelectedOrder(m.order);
                    state.setCurrentOrder(m.order);
                }
                // The stored filter and the broadcast both get the old and the new order, with the
                // reserved and confirmed flags.
                state.setTariffInfo(new OrderTypeFilter(m.confirmed, reserved, old, m.order));
                screen.notifyOrderDataModified(reserved, old, m.order, m.confirmed);
                break;
            }
            case 247:
                screen.notifyStillAtWorkReceived(((CountReply) message).count);
                break;
            // Incoming text messages; the thread is the sender.
            case 253: {
                ArrayList<Message> received = new ArrayList<>();
                // Each message is checked against the table by sender, text and sent date; only
                // unseen ones are inserted and passed on. The broadcast happens even when every
                // message was a duplicate, then with an empty list.
                messages.open();
                for (SmsMessageType sms : ((SmsListResponse) message).messages) {
                    if (!messages.contains(sms.sender, sms.text, sms.sentDate))
                        received.add(messages.insert(sms.sender, sms.text, true, sms.sentDate));
                }
                screen.notifyNewMessagesReceived(received);
                break;
            }
            // Order offer: urgent marks a reservation, finished a term reservation.
            case 255: {
                OrderResponse m = (OrderResponse) message;
                // finished is tested first, so a message with both flags counts as a term
                // reservation; each kind goes to its own slot in TaxiState with its own
                // notification.
                if (m.finished) {
                    state.setThirdOrder(m.order);
                    screen.notifyNewOrderTermReservationReceived();
                } else if (m.urgent) {
                    state.setSecondOrder(m.order);
                    screen.notifyNewOrderReservationReceived();
                } else {
                    state.setPendingOrder(m.order);
                    screen.notifyNewOrderReceived();
                }
                break;
            }
            default:
                break;
        }
    }
}
