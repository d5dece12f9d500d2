/*
 * Holds the terminal's session, taxi, order, tariff and ride state in one process-wide object
 * reached through the static instance field. Most members simply store and return values; each
 * list setter copies the given items into a final list, and the matching getter returns that same
 * live list. The selected order drives several derived answers: the active order id, the tariff
 * from getTaximeterConfiguration, the discount from getDiscount, and the ride summary from
 * buildTaximeterSummary. Other methods sort orders, filter pending message slots, start and stop
 * per-via wait timers, and keep the open-order list keyed by order id. disconnect resets the
 * session, the taxi status and the order fields, and setSelectedOrder sends a broadcast when the
 * tariff setup changes.
 */
package app.session;

import android.location.Location;

import app.broadcast.TerminalBroadcaster;
import app.connection.ConnectionState;
import app.network.message.ItemListResponse;

import api.task.VoucherApi;

import com.quanenor.common.TaximeterSummary;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.service.ViaWaitTimer;
import com.quanenor.terminal.types.AreaInfoType;
import com.quanenor.terminal.types.AreaShortInfoType;
import com.quanenor.terminal.types.DiscountType;
import com.quanenor.terminal.types.InfoLogType;
import com.quanenor.terminal.types.ItemIdList;
import com.quanenor.terminal.types.OrderDraft;
import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.types.OrderShortInfoType;
import com.quanenor.terminal.types.OrderTicket;
import com.quanenor.terminal.types.OrderTimestamp;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.types.OrderTypeFilter;
import com.quanenor.terminal.types.ShiftRecord;
import com.quanenor.terminal.types.Slot;
import com.quanenor.terminal.types.TaxiBaseInfoType;
import com.quanenor.terminal.types.TaxiPositionType;
import com.quanenor.terminal.types.TaxiRideState;
import com.quanenor.terminal.types.TaximeterConfiguration;
import com.quanenor.terminal.types.TextMessageType;
import com.quanenor.terminal.types.ViaType;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.DateUtils;
import com.quanenor.terminal.util.DiscountCalculator;
import com.quanenor.terminal.util.OrderFlow;
import com.quanenor.terminal.util.TerminalSettings;
import com.quanenor.terminal.util.geocoder.model.Address;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Stack;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class TaxiState {
    /**
     * Created eagerly when the class loads. Because the constructor is private, this is the only
     * TaxiState object, and every caller shares its fields.
     */
    public static final TaxiState instance = new TaxiState();
    
    /**
     * active, sessionStart and sessionId are written together by setSession. disconnect resets
     * them to false, null and an empty id.
     */
    private boolean active = false;
    private Date sessionStart = null;
    private String sessionId = "";
    /**
     * Written only through setTaxiStatus, which also clears pendingAction when the new value is
     * neither 3 nor 4.
     */
    private int taxiStatus = 0;
    private boolean ready = true;
    private ConnectionState connectionState = ConnectionState.Disconnected;
    /**
     * Filled by setPendingMessages and read by filterMessages, which splits the slots by their to
     * code.
     */
    private final List<Slot> pendingMessages = new ArrayList<>();
    private Location lastLocation = null;
    private boolean gpsEnabled = false;
    private int waitingTime = 0;
    private boolean dispatched = false;
    private double priceBeforeDiscount = 0;
    private double price = 0;
    private double distanceMeters = 0;
    private double totalFare = 0;
    /**
     * Advanced by incrementPollCounter and set back to zero by resetPollCounter.
     */
    private int pollCounter = 0;
    private Date lastUpdate = null;
    private int pickupIndex = 0;
    private int colorFree = 255;
    private int colorBusy = 255;
    private int colorArrived = 255;
    private int colorWaiting = 255;
    private int colorDefault = 65535;
    private int codeNew = 998;
    private int codeAccepted = 998;
    private int codeCancelled = 998;
    private Date arrivalTime = null;
    /**
     * Filled lazily with the server time by the first getCurrentTime call. It then keeps that
     * value until setCurrentTime replaces it, so it stays fixed while the clock moves on.
     */
    private Date currentTime = null;
    /**
     * addInfoLog drops the oldest entry once the list holds more than 100, so the list never grows
     * beyond 101 entries.
     */
    private final ArrayList<InfoLogType> infoLog = new ArrayList<>();
    private final List<OrderShortInfoType> shortOrders = new ArrayList<>();
    private final ArrayList<OrderIDType> selectedOrderIds = new ArrayList<>();
    /**
     * Kept in the order set by the comparator in setSortedOrders. Orders in the reserved window go
     * last, and ties are broken by order id.
     */
    private final List<OrderType> sortedOrders = new ArrayList<>();
    /**
     * Kept in ascending pickupDate order by setSecondaryOrders.
     */
    private final List<OrderType> secondaryOrders = new ArrayList<>();
    private final List<OrderIDType> ignoredOrderIds = new ArrayList<>();
    private final ArrayList<OrderIDType> activeOrderIds = new ArrayList<>();
    private String lastMessage = "";
    private long timestamp = 0;
    private InfoLogType lastInfoLog = null;
    private OrderType currentOrder = null;
    private final List<OrderTicket> routeStops = new ArrayList<>();
    private TextMessageType incomingMessage = null;
    private TextMessageType outgoingMessage = null;
    /**
     * The two area lists are CopyOnWriteArrayList instances, so an iteration that has already
     * started keeps its snapshot while setAreas or setShortAreas replaces the contents.
     */
    private final CopyOnWriteArrayList<AreaInfoType> areas = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<AreaShortInfoType> shortAreas = new CopyOnWriteArrayList<>();
    private int maxOrders = 255;
    private OrderType pendingOrder = null;
    private OrderType secondOrder = null;
    private OrderType thirdOrder = null;
    /**
     * The order the ride is running for. getActiveOrder, getActiveOrderId, isActiveOrder,
     * getTaximeterConfiguration, getDiscount and buildTaximeterSummary all read it.
     * setSelectedOrder is the setter that also sends the tariff broadcast.
     */
    private OrderType selectedOrder = null;
    private OrderType lastOrder = null;
    /**
     * Entries are matched by order id through isSameId, not by object identity. So
     * upsertOpenOrder, containsOpenOrder and removeOpenOrder treat two different objects with the
     * same id as one order.
     */
    private final List<OrderType> openOrders = new ArrayList<>();
    private String statusText = "";
    /**
     * Returned by getTaximeterConfiguration when useDefaultTariff is set or no order is selected.
     */
    private TaximeterConfiguration defaultTariff = new TaximeterConfiguration();
    /**
     * When this object reports isActive, buildTaximeterSummary returns it directly and writes the
     * current price and summary into it.
     */
    private TaxiRideState taximeter = new TaxiRideState();
    /**
     * getSumDistance divides this value by 1000, so a value of 5400 reads back as 5.4.
     */
    private double bonus = 0;
    private boolean firstLoad = false;
    private boolean busy = false;
    private boolean synced = false;
    private boolean routing = false;
    private boolean paid = false;
    private OrderIDType lastOrderId = null;
    private ItemListResponse sessionData = null;
    private boolean waitingAck = false;
    private long lastSyncTime = 0;
    private long lastPing = 0;
    private long lastUpdateMs = 0;
    private String tokenValue = null;
    private boolean cancelled = false;
    private boolean locked = false;
    private String priceText = "";
    private String errorMessage = null;
    private int errorCode = 0;
    private boolean callOngoing = false;
    private boolean visible = true;
    private boolean enabled = true;
    private boolean useDefaultTariff = false;
    private final List<TaxiPositionType> taxiPositions = new ArrayList<>();
    private long lastChangeTime = 0;
    private TextMessageType lastTextMessage = null;
    private int messageSeq = 0;
    private OrderFlow settings = null;
    private boolean registered = false;
    private int retryCount = 0;
    private Address pickupAddress = null;
    private OrderTypeFilter tariffInfo = null;
    private boolean newSession = false;
    private TaxiBaseInfoType baseInfo = null;
    private int orderTimeout = 0;
    private boolean dispatchAllowed = true;
    private boolean soundOn = true;
    private boolean vibrateOn = true;
    private OrderDraft geoArea = null;
    private Address destinationAddress = null;
    /**
     * Returned by getActiveOrderId in place of null when no order is selected, so callers always
     * get an id object.
     */
    private OrderIDType emptyOrderId = new OrderIDType();
    /**
     * setDiscount stores null for a zero value, so a non-null discount here always has a non-zero
     * value.
     */
    private DiscountType discount = null;
    private boolean gpsReliable = true;
    private boolean priceFixed = false;
    private boolean waitingPayment = false;
    private boolean loggedIn = true;
    private long paymentOperationId = 0;
    private Date dateFrom = null;
    private Date dateTo = null;
    private long delay = 0;
    private boolean tracking = false;
    private int stateCode = 0;
    private long lastPositionTime = 0;
    private long endOffset = 0;
    /**
     * Read and written by isCarVisible and setCarVisible. It is a separate field from
     * startFareValue, which getStartFare and setStartFare use.
     */
    private boolean startFare = false;
    private boolean paymentDone = false;
    private boolean navigating = false;
    private boolean selfAssigned = false;
    private OrderTimestamp tariffRule = null;
    private double startFareValue = 0;
    private int subtotal = 0;
    private int seatCount = 0;
    private String destinationName = null;
    /**
     * Holds at most one running timer per via id, because addViaState skips any via that
     * findViaState already matches.
     */
    private final List<ViaWaitTimer> viaStates = new ArrayList<>();
    private boolean reservation = false;
    private int priorityLevel;
    private VoucherApi.VerificationResult locationMode;
    private List<ItemIdList> tariffZones;
    private int sendCounter;
    /**
     * Cleared by setTaxiStatus for every status except 3 and 4, and by disconnect through
     * setTaxiStatus(0).
     */
    private VoucherApi.PaymentResult pendingAction;

    /**
     * Private, so the static instance field is the only way to reach this state.
     */
    private TaxiState() {}

    public boolean isGpsEnabled() { return gpsEnabled; }

    /**
     * Returns the live list rather than a copy, so changes made by the caller change this state
     * directly. The same holds for the other list getters.
     */
    public List<OrderType> getOpenOrders() { return openOrders; }

    /**
     * Pre-increment, so the first call after a reset returns 1, not 0.
     */
    public int incrementPollCounter() { return ++pollCounter; }

    public void setPaymentDone(boolean paid) { paymentDone = paid; }

    public void setColorDefault(int color) { colorDefault = color; }

    public double getDistanceMeters() { return distanceMeters; }

    public List<OrderShortInfoType> getShortOrders() { return shortOrders; }

    public boolean isDispatched() { return dispatched; }

    public void setPriorityLevel(int level) { priorityLevel = level; }

    public void setRegistered(boolean value) { registered = value; }

    /**
     * With no selected order this returns the shared emptyOrderId object, never null.
     */
    public OrderIDType getActiveOrderId() { return selectedOrder != null ? selectedOrder.orderId : emptyOrderId; }

    public ArrayList<OrderIDType> getSelectedOrderIds() { return selectedOrderIds; }

    public boolean containsOpenOrder(OrderType order) {
        // A null order counts as absent. Otherwise the scan compares ids with isSameId and stops
        // at the first match.
        if (order == null) return false;
        for (int i = 0; i < openOrders.size(); i++) {
            if (openOrders.get(i).orderId.isSameId(order.orderId)) return true;
        }
        return false;
    }

    public void setLastOrderId(OrderIDType id) { lastOrderId = id; }

    public void setBusy(boolean value) { busy = value; }

    public double getPrice() { return price; }

    public boolean isCallOngoing() { return callOngoing; }

    public boolean isGpsReliable() { return gpsReliable; }

    public void setRetryCount(int value) { retryCount = value; }

    public void setSeatCount(int value) { seatCount = value; }

    public double getPriceBeforeDiscount() { return priceBeforeDiscount; }

    public VoucherApi.PaymentResult getPendingAction() { return pendingAction; }

    public boolean isActive() { return active; }

    public void setArrivalTime(Date value) { arrivalTime = value; }

    public void setStartFare(double value) { startFareValue = value; }

    public OrderType getLastOrder() { return lastOrder; }

    public String getBaseName() { return baseInfo != null ? baseInfo.plateNumber : null; }

    public boolean isActiveOrder(OrderType order) {
        // Returns true only when an order is selected, the argument is non-null, and both have the
        // same id.
        return selectedOrder != null && order != null && selectedOrder.orderId.isSameId(order.orderId);
    }

    public void setUseDefaultTariff(boolean value) { useDefaultTariff = value; }

    public void setSubtotal(int value) { subtotal = value; }

    public int getPickupIndex() { return pickupIndex; }

    public int getCodeAccepted() { return codeAccepted; }

    public void setCancelled(boolean value) { cancelled = value; }

    public void setBaseInfo(TaxiBaseInfoType value) { baseInfo = value; }

    public Date getLastUpdate() { return lastUpdate; }

    public int getCodeCancelled() { return codeCancelled; }

    /**
     * An order whose id is already present replaces that entry in place, so its position in the
     * list is kept. An order with a new id is appended at the end. The argument must be non-null,
     * because its orderId is read on every comparison.
     */
    public void upsertOpenOrder(OrderType order) {
        for (int i = 0; i < openOrders.size(); i++) {
            if (openOrders.get(i).orderId.isSameId(order.orderId)) {
                openOrders.set(i, order);
                return;
            }
        }
        openOrders.add(order);
    }

    public void setLoggedIn(boolean value) { loggedIn = value; }

    public void setTaxiPositions(List<TaxiPositionType> values) {
        taxiPositions.clear();
        taxiPositions.addAll(values);
    }

    public String getDestinationName() { return destinationName; }

    public int getCodeNew() { return codeNew; }

    public void setChangeTime(long value) { lastChangeTime = value; }

    public void setRouteStops(List<OrderTicket> values) {
        routeStops.clear();
        routeStops.addAll(values);
    }

    public void setTaximeter(TaxiRideState value) { taximeter = value; }

    public String getStatusText() { return statusText; }

    public boolean isPriceFixed() { return priceFixed; }

    public void setLocked(boolean value) { locked = value; }

    public void setLastPositionTime(long value) { lastPositionTime = value; }

    /**
     * Copies the given orders, then sorts the copy. The list passed in keeps its own order.
     */
    public void setSortedOrders(List<OrderType> orders) {
        sortedOrders.clear();
        sortedOrders.addAll(orders);
        // With A in the reserved window and B outside it, the comparator returns 1 for (A, B), so
        // B comes first. Two orders both in the window are sorted by seconds to pickup, ascending.
        Collections.sort(sortedOrders, (o1, o2) -> {
            boolean reserved1 = TerminalSettings.isOrderWithinReservedWindow(o1);
            boolean reserved2 = TerminalSettings.isOrderWithinReservedWindow(o2);
            // The preference is read again on every comparison, so the order it gives depends on
            // its value at the moment of sorting.
            boolean showAfter = AppPreferences.isShowTermOrderActivateTime();
            int diff;
            if (reserved1 && reserved2) {
                diff = o1.getSecondsToPickup() - o2.getSecondsToPickup();
            } else if (reserved1 || reserved2) {
                // Exactly one order is in the reserved window here, and that order goes after the
                // other.
                if (reserved1) return 1;
                if (reserved2) return -1;
                diff = 0;
            } else if (showAfter) {
                diff = o1.getRemainingSeconds() - o2.getRemainingSeconds();
            } else {
                diff = o1.getSecondsToPickup() - o2.getSecondsToPickup();
            }
            // Equal keys fall back to the numeric order id, so equal times give a stable order:
            // ids 12 and 15 with the same time give -3, and 12 comes first.
            return diff == 0 ? (int) (o1.orderId.orderId - o2.orderId.orderId) : diff;
        });
    }

    public boolean isWaitingAck() { return waitingAck; }

    public boolean isNewSession() { return newSession; }

    public void setColorFree(int value) { colorFree = value; }

    public void setEndOffset(long value) { endOffset = value; }

    public void setIgnoredOrderIds(List<OrderIDType> ids) {
        ignoredOrderIds.clear();
        ignoredOrderIds.addAll(ids);
    }

    public int getColorWaiting() { return colorWaiting; }

    public List<OrderType> getSecondaryOrders() { return secondaryOrders; }

    public void setColorBusy(int value) { colorBusy = value; }

    public void setFirstLoad(boolean value) { firstLoad = value; }

    public void setActiveOrderIds(ArrayList<OrderIDType> ids) {
        activeOrderIds.clear();
        activeOrderIds.addAll(ids);
    }

    public double getBonus() { return bonus; }

    public boolean isRouting() { return routing; }

    public void setColorArrived(int value) { colorArrived = value; }

    public void setPendingOrder(OrderType order) { pendingOrder = order; }

    public void setActive(boolean value) { active = value; }

    public int getOrderTimeout() { return orderTimeout; }

    public int getMaxOrders() { return maxOrders; }

    public void setAreas(List<AreaInfoType> values) {
        areas.clear();
        areas.addAll(values);
    }

    public void setSecondOrder(OrderType order) { secondOrder = order; }

    public void setSession(boolean isActive, Date startTime, String id) {
        active = isActive;
        sessionStart = startTime;
        sessionId = id;
    }

    public String getDriverLabel() { return baseInfo != null ? baseInfo.getDriverLabel() : null; }

    public TextMessageType getIncomingMessage() { return incomingMessage; }

    public void setShortAreas(List<AreaShortInfoType> values) {
        shortAreas.clear();
        shortAreas.addAll(values);
    }

    public void setThirdOrder(OrderType order) { thirdOrder = order; }

    /**
     * Besides storing the value, this drops any pending payment action unless the new status is 3
     * or 4.
     */
    public void setTaxiStatus(int value) {
        taxiStatus = value;
        // setTaxiStatus(2) clears pendingAction, while setTaxiStatus(4) or setTaxiStatus(3) leaves
        // it as it is.
        if (value != 4 && value != 3) {
            setPendingAction(null);
        }
    }

    /**
     * The first call caches the server time, and later calls return that same Date.
     * buildTaximeterSummary therefore uses it as a fixed ride start.
     */
    public Date getCurrentTime() {
        if (currentTime == null) {
            currentTime = DateUtils.currentServerTime();
        }
        return currentTime;
    }

    public InfoLogType getLastInfoLog() { return lastInfoLog; }

    public void setTariffZones(List<ItemIdList> zones) { tariffZones = zones; }

    public void setWaitingPayment(boolean value) { waitingPayment = value; }

    public void setDateTo(Date value) { dateTo = value; }

    /**
     * Builds the price, distance and begin/end summary for the ride. If the taximeter is running,
     * it updates and returns the taximeter object itself. Otherwise it builds a new TaxiRideState
     * from the fixed price of the selected order, or from the stored prices and distance.
     */
    public TaxiRideState buildTaximeterSummary() {
        // Reads through the singleton. Because the constructor is private, this is the same object
        // as this.
        TaxiState state = TaxiState.instance;
        OrderType order = state.getActiveOrder();
        Date start = state.getCurrentTime();
        // If the cached start is 10:00 and the server time is 10:15, end becomes 10:15. If the
        // cached start is later than the server time, end equals start, so end is never before
        // begin.
        Date end = start.before(DateUtils.currentServerTime()) ? DateUtils.currentServerTime() : start;
        TaxiRideState result;
        // Running taximeter: its own object is updated and returned, so callers receive the shared
        // state, not a snapshot.
        if (state.getTaximeter().isActive()) {
            result = state.getTaximeter();
            result.price = state.getPrice();
            // The summary is created only once, on the first call. Later calls keep its begin,
            // price and distance, and refresh only priceBeforeDiscount and end.
            if (result.summary == null) {
                result.summary = new TaximeterSummary();
                result.summary.setBegin(DateUtils.formatDate(start, DateUtils.dateTimePattern, TimeZone.getTimeZone("Europe/Warsaw")));
                result.summary.setPrice(result.price);
                result.summary.setDistanceInKm(result.distanceKm);
            }
            // The summary's priceBeforeDiscount comes from the taximeter's waitingCharge field,
            // not from the priceBeforeDiscount field of this class.
            result.summary.setPriceBeforeDiscount(result.waitingCharge);
            result.summary.setEnd(DateUtils.formatDate(end, DateUtils.dateTimePattern, TimeZone.getTimeZone("Europe/Warsaw")));
            return result;
        }
        // Taximeter not running: a fresh object is built, and both begin and end are formatted in
        // the Europe/Warsaw time zone.
        result = new TaxiRideState();
        result.summary = new TaximeterSummary();
        result.summary.setBegin(DateUtils.formatDate(start, DateUtils.dateTimePattern, TimeZone.getTimeZone("Europe/Warsaw")));
        result.summary.setEnd(DateUtils.formatDate(end, DateUtils.dateTimePattern, TimeZone.getTimeZone("Europe/Warsaw")));
        // A fixed price on the selected order overrides the stored price and distance.
        // waitingCharge stays at its default value in that case.
        if (order != null && order.isFixedPriceSet()) {
            result.price = order.fixedPrice;
            // fixedPriceDistance is read as metres, so 12500 gives 12.5 km.
            result.distanceKm = order.fixedPriceDistance / 1000.0;
        } else {
            if (state.getTaximeter().isActive()) {
                result.price = state.getPrice();
                result.waitingCharge = state.getPriceBeforeDiscount();
            } else {
                // The discount from getDiscount is applied to priceBeforeDiscount, and the
                // undiscounted amount is kept in waitingCharge.
                result.price = DiscountCalculator.applyDiscountType(state.getPriceBeforeDiscount(), state.getDiscount());
                result.waitingCharge = state.getPriceBeforeDiscount();
            }
            // A tracked distance above zero is used as metres, so 3400 gives 3.4 km. At zero,
            // totalFare divided by 1000 is used instead.
            if (state.getDistanceMeters() > 0.0D) {
                result.distanceKm = state.getDistanceMeters() / 1000.0;
            } else {
                result.distanceKm = state.getTotalFare() / 1000.0;
            }
        }
        result.summary.setPrice(result.price);
        result.summary.setPriceBeforeDiscount(result.waitingCharge);
        result.summary.setDistanceInKm(result.distanceKm);
        return result;
    }

    public OrderType getCurrentOrder() { return currentOrder; }

    public void setTracking(boolean value) { tracking = value; }

    public void setEnabled(boolean value) { enabled = value; }

    public void setDateFrom(Date value) { dateFrom = value; }

    public boolean isVisible() { return visible; }

    public TextMessageType getOutgoingMessage() { return outgoingMessage; }

    public void setPendingMessages(List<Slot> items) {
        pendingMessages.clear();
        pendingMessages.addAll(items);
    }

    public void setMessageSeq(int value) { messageSeq = value; }

    public void setReservation(boolean value) { reservation = value; }

    public boolean isPaid() { return paid; }

    public String getLastMessage() { return lastMessage; }

    public void setDelay(long value) { delay = value; }

    public void setLastTextMessage(TextMessageType message) { lastTextMessage = message; }

    public void setLocationMode(VoucherApi.VerificationResult value) { locationMode = value; }

    public boolean isSynced() { return synced; }

    public long getTimestamp() { return timestamp; }

    public void setConnectionState(ConnectionState state) { connectionState = state; }

    public void setPriceText(String value) { priceText = value; }

    public void setTokenValue(String value) { tokenValue = value; }

    public OrderTimestamp getTariffRule() { return tariffRule; }

    public double getTotalFare() { return totalFare; }

    public void setSendCounter(int value) { sendCounter = value; }

    /**
     * A change of the tariff that comes with the order (getTaximeterConfiguration) is broadcast, so the taximeter takes it.
     */
    public void setSelectedOrder(OrderType order) {
        // Read before the assignment, because getTaximeterConfiguration depends on selectedOrder.
        // Reading it afterwards would always compare the new value with itself.
        String tariff = getTaximeterConfiguration().taximeterSetup;
        selectedOrder = order;
        // Objects.equals allows null setups on either side. With useDefaultTariff set, both reads
        // return defaultTariff, so no broadcast is sent.
        if (!Objects.equals(tariff, getTaximeterConfiguration().taximeterSetup)) {
            new TerminalBroadcaster(MyApplication.getInstance()).notifyTaximeterConfigurationUpdated();
        }
    }

    public void setPickupAddress(Address value) { pickupAddress = value; }

    public int getStateCode() { return stateCode; }

    public ItemListResponse getSessionData() { return sessionData; }

    public void setGeoArea(OrderDraft value) { geoArea = value; }

    public void setTariffInfo(OrderTypeFilter value) { tariffInfo = value; }

    public void setPaymentOperationId(long value) { paymentOperationId = value; }

    public boolean isSoundOn() { return soundOn; }

    public String getErrorMessage() { return errorMessage; }

    /**
     * The second argument is stored as gpsEnabled, so each location update also replaces the flag
     * that isGpsEnabled reports.
     */
    public void setLocation(Location location, boolean fromGps) {
        lastLocation = location;
        gpsEnabled = fromGps;
    }

    public void setSettings(OrderFlow value) { settings = value; }

    public boolean isVibrateOn() { return vibrateOn; }

    public int getErrorCode() { return errorCode; }

    public void setDistanceMeters(double value) {
        distanceMeters = value;
    }

    public void setEmptyOrderId(OrderIDType value) { emptyOrderId = value; }

    /**
     * Returns a boxed Boolean built from the primitive field, so the result is never null.
     */
    public Boolean isDispatchAllowed() { return dispatchAllowed; }

    public long getLastSyncTime() { return lastSyncTime; }

    public void setPrice(double value) { price = value; }

    public void setDestinationAddress(Address value) { destinationAddress = value; }

    public boolean isSelfAssigned() { return selfAssigned; }

    public long getLastPing() { return lastPing; }

    public void setPriceBeforeDiscount(double value) { priceBeforeDiscount = value; }

    /**
     * Replaces the whole list. Per-order changes go through upsertOpenOrder and removeOpenOrder,
     * which match by id.
     */
    public void setOpenOrders(List<OrderType> orders) {
        openOrders.clear();
        openOrders.addAll(orders);
    }

    public void addInfoLog(InfoLogType info) {
        // With 101 entries, the oldest is removed and the new one added, giving 101 again. With
        // 100 entries, nothing is removed and the list grows to 101.
        if (infoLog.size() > 100) {
            infoLog.remove(0);
        }
        infoLog.add(info);
    }

    public boolean isCarVisible() { return startFare; }

    public long getLastUpdateMs() { return lastUpdateMs; }

    public void setDispatched(boolean value) { dispatched = value; }

    public void setShortOrders(List<OrderShortInfoType> orders) {
        shortOrders.clear();
        shortOrders.addAll(orders);
    }

    public void addViaState(ViaType via, double kilometers) {
        // A null via is ignored, and so is a via whose id already has a timer, so a repeated call
        // does not start a second timer.
        if (via == null || findViaState(via) != null) return;
        ViaWaitTimer state = new ViaWaitTimer(via, kilometers);
        // The timer is started before it is stored, and clearViaStates stops every stored timer
        // before emptying the list.
        state.start();
        viaStates.add(state);
    }

    public boolean isNavigating() { return navigating; }

    public int getWaitingTime() { return waitingTime; }

    public void setLastOrder(OrderType order) { lastOrder = order; }

    public void setSelectedOrderIds(ArrayList<OrderIDType> ids) {
        selectedOrderIds.clear();
        selectedOrderIds.addAll(ids);
    }

    /**
     * Removes only the first order whose id matches. An unknown id leaves the list unchanged.
     */
    public void removeOpenOrder(OrderIDType orderId) {
        for (OrderType order : openOrders) {
            if (order.orderId.isSameId(orderId)) {
                // Returning at once after the removal keeps the for-each loop from advancing over
                // the list it has just changed.
                openOrders.remove(order);
                return;
            }
        }
    }

    public boolean isPaymentDone() { return paymentDone; }

    public boolean isReady() { return ready; }

    public void setPickupIndex(int value) { pickupIndex = value; }

    public void setCallOngoing(boolean value) { callOngoing = value; }

    public void resetPollCounter() { pollCounter = 0; }

    public int getPriorityLevel() { return priorityLevel; }

    public int getColorDefault() { return colorDefault; }

    public void setLastUpdate(Date value) { lastUpdate = value; }

    public void setPendingAction(VoucherApi.PaymentResult value) {
        pendingAction = value;
    }

    public int getTaxiStatus() { return taxiStatus; }

    public void clearViaStates() {
        for (ViaWaitTimer state : viaStates) {
            state.stop();
        }
        viaStates.clear();
    }

    public OrderIDType getLastOrderId() { return lastOrderId; }

    public boolean isRegistered() { return registered; }

    public void setCodeAccepted(int value) { codeAccepted = value; }

    public long getLastChangeTime() { return lastChangeTime; }

    public int getRetryCount() { return retryCount; }

    public boolean isBusy() { return busy; }

    public void setCodeCancelled(int value) { codeCancelled = value; }

    public boolean isLocked() { return locked; }

    public Date getArrivalTime() { return arrivalTime; }

    public int getSeatCount() { return seatCount; }

    /**
     * Returns this, so the call can be chained.
     */
    public TaxiState withDestinationName(String value) {
        destinationName = value;
        return this;
    }

    public void setCodeNew(int value) { codeNew = value; }

    public int getColorFree() { return colorFree; }

    public boolean isCancelled() { return cancelled; }

    public double getStartFare() { return startFareValue; }

    public void setStatusText(String value) { statusText = value; }

    public void setPriceFixed(boolean value) { priceFixed = value; }

    public int getColorBusy() { return colorBusy; }

    public boolean isLoggedIn() { return loggedIn; }

    public int getSubtotal() { return subtotal; }

    public void setWaitingAck(boolean value) { waitingAck = value; }

    public void setNewSession(boolean value) { newSession = value; }

    public int getColorArrived() { return colorArrived; }

    public List<OrderTicket> getRouteStops() { return routeStops; }

    public TaxiBaseInfoType getBaseInfo() { return baseInfo; }

    public void setDefaultTariff(TaximeterConfiguration tariff) { defaultTariff = tariff; }

    public void setSecondaryOrders(List<OrderType> orders) {
        secondaryOrders.clear();
        secondaryOrders.addAll(orders);
        // Sorts by pickupDate ascending. Each order needs a non-null pickupDate, because
        // Date.compareTo is called on it.
        Collections.sort(secondaryOrders, new Comparator<OrderType>() {
            @Override
            public int compare(OrderType o1, OrderType o2) {
                return o1.pickupDate.compareTo(o2.pickupDate);
            }
        });
    }

    public CopyOnWriteArrayList<AreaInfoType> getAreas() { return areas; }

    public long getLastPositionTime() { return lastPositionTime; }

    public int getBaseNumber() { return baseInfo != null ? baseInfo.infoId : 0; }

    public void setColorWaiting(int value) { colorWaiting = value; }

    public void setRouting(boolean value) { routing = value; }

    public CopyOnWriteArrayList<AreaShortInfoType> getShortAreas() { return shortAreas; }

    public long getEndOffset() { return endOffset; }

    public List<TaxiPositionType> getTaxiPositions() { return taxiPositions; }

    public void setDiscount(DiscountType value) {
        // A null discount and a discount whose value is 0.0 are both stored as null.
        if (value != null && value.value != 0.0) {
            discount = value;
        } else {
            discount = null;
        }
    }

    public void setMaxOrders(int value) { maxOrders = value; }

    public List<ItemIdList> getTariffZones() { return tariffZones; }

    public boolean isFirstLoad() { return firstLoad; }

    public TaximeterConfiguration getTaximeterConfiguration() {
        // The checks run in order of priority: first the forced default tariff, then the selected
        // order's taximeter, and last the default tariff again when no order is selected.
        if (useDefaultTariff) {
            return defaultTariff;
        }
        if (selectedOrder != null) {
            return selectedOrder.getTaximeter();
        }
        return defaultTariff;
    }

    public void setBonus(double value) { bonus = value; }

    public void setIncomingMessage(TextMessageType message) { incomingMessage = message; }

    public boolean isTracking() { return tracking; }

    public OrderType getPendingOrder() { return pendingOrder; }

    public TaxiRideState getTaximeter() {
        return taximeter;
    }

    public void setOrderTimeout(int value) { orderTimeout = value; }

    public void setLastInfoLog(InfoLogType info) { lastInfoLog = info; }

    public Date getSessionStart() { return sessionStart; }

    public OrderType getSecondOrder() { return secondOrder; }

    public List<OrderType> getSortedOrders() { return sortedOrders; }

    public void setCurrentTime(Date value) { currentTime = value; }

    public void setCurrentOrder(OrderType order) { currentOrder = order; }

    public String getSessionId() { return sessionId; }

    public OrderType getThirdOrder() { return thirdOrder; }

    public List<OrderIDType> getIgnoredOrderIds() { return ignoredOrderIds; }

    public void setVisible(boolean value) { visible = value; }

    public void setOutgoingMessage(TextMessageType message) { outgoingMessage = message; }

    /**
     * Returns a new list and leaves pendingMessages unchanged. Direction 0 keeps the slots whose
     * to code is in the listed set, and direction 1 keeps the others. Any other direction gives an
     * empty list. The slots keep their original relative order.
     */
    public List<Slot> filterMessages(int direction) {
        List<Integer> replyTypes = Arrays.asList(
                new Integer[] {
                        0,
                        5,
                        7,
                        9,
                        11
                });
        List<Slot> filtered = new Stack();
        for (int i = 0; i < pendingMessages.size(); i++) {
            // Direction 0 needs only membership in the listed codes; no setting is consulted.
            if (direction == 0 && replyTypes.contains(pendingMessages.get(i).to)) {
                filtered.add(pendingMessages.get(i));
                continue;
            }
            if (direction == 1 && !replyTypes.contains(pendingMessages.get(i).to)) {
                // For direction 1, codes 4, 6 and 3 are dropped when the matching order-option
                // setting or its on-front variant is on. So a slot with to equal to 4 is left out
                // whenever either bad-order setting is shown.
                if ((TerminalSettings.isOrderOptionsBadOrderShown() || TerminalSettings.isOrderOptionsBadOrderOnFrontShown())
                        && pendingMessages.get(i).to == 4) {
                    continue;
                }
                if ((TerminalSettings.isOrderOptionsTransferShown() || TerminalSettings.isOrderTransferOnFrontShown())
                        && pendingMessages.get(i).to == 6) {
                    continue;
                }
                if ((TerminalSettings.isOrderOptionsNoCustomerShown() || TerminalSettings.isOrderOptionsNoCustomerOnFrontShown())
                        && pendingMessages.get(i).to == 3) {
                    continue;
                }
                filtered.add(pendingMessages.get(i));
            }
        }
        return filtered;
    }

    public boolean isWaitingPayment() { return waitingPayment; }

    public ArrayList<OrderIDType> getActiveOrderIds() { return activeOrderIds; }

    public void setPaid(boolean value) { paid = value; }

    public void setLastMessage(String message) { lastMessage = message; }

    public String getBaseId() { return baseInfo != null ? baseInfo.car : null; }

    public boolean isEnabled() { return enabled; }

    public void setSynced(boolean value) { synced = value; }

    public void setTimestamp(long value) { timestamp = value; }

    public long getDelay() { return delay; }

    public int getMessageSeq() { return messageSeq; }

    public Date getDateTo() { return dateTo; }

    public void setTariffRule(OrderTimestamp rule) { tariffRule = rule; }

    public void setTotalFare(double value) { totalFare = value; }

    public int getBaseCodeValue() {
        try {
            // A null baseInfo gives 0. A baseCode that does not parse as an integer also gives 0
            // through the catch, so "12" gives 12 and "A1" gives 0.
            return baseInfo != null ? Integer.parseInt(baseInfo.baseCode) : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    public TextMessageType getLastTextMessage() { return lastTextMessage; }

    public Date getDateFrom() { return dateFrom; }

    public void setStateCode(int value) { stateCode = value; }

    public void setSessionData(ItemListResponse response) {
        // The response is stored as given, and its items list is then sorted in place, so the
        // caller's object changes too.
        sessionData = response;
        if (response != null) {
            // Shift records are sorted by startTime, ascending. Each record needs a non-null
            // startTime for compareTo.
            Collections.sort(response.items, new Comparator<ShiftRecord>() {
                @Override
                public int compare(ShiftRecord a, ShiftRecord b) {
                    return a.startTime.compareTo(b.startTime);
                }
            });
        }
    }

    public ConnectionState getConnectionState() { return connectionState; }

    public String getPriceTextValue() { return priceText; }

    public boolean isReservation() { return reservation; }

    public void setSoundOn(boolean value) { soundOn = value; }

    public void setErrorInfo(String value, int code) {
        errorMessage = value;
        errorCode = code;
    }

    public int getSendCounter() { return sendCounter; }

    public OrderType getActiveOrder() { return selectedOrder; }

    public VoucherApi.VerificationResult getLocationMode() { return locationMode; }

    public void setVibrateOn(boolean value) { vibrateOn = value; }

    public void setLastSyncTimeValue(long value) { lastSyncTime = value; }

    public OrderDraft getGeoArea() { return geoArea; }

    public OrderTypeFilter getTariffInfo() { return tariffInfo; }

    public ViaWaitTimer findViaState(ViaType via) {
        for (ViaWaitTimer state : viaStates) {
            // Matches by via id, not by object identity. A stored timer with no via is skipped.
            // The argument must be non-null, because its id is read.
            if (state.getVia() != null && state.getVia().id == via.id) {
                return state;
            }
        }
        return null;
    }

    public void setDispatchAllowed(boolean value) { dispatchAllowed = value; }

    public void setLastPing(long value) { lastPing = value; }

    public DiscountType getDiscount() {
        // A discount on the selected order wins. When an order is selected with a zero
        // discountValue, the result is null, even if a stored discount exists.
        if (selectedOrder != null && selectedOrder.discountValue != 0.0) {
            return selectedOrder.getDiscount();
        }
        // The stored discount applies only when no order is selected. Because of setDiscount, it
        // is either null or non-zero.
        if (selectedOrder == null && discount != null) {
            return discount;
        }
        return null;
    }

    public OrderFlow getSettings() { return settings; }

    public String getPinCode() { return tokenValue; }

    public void setSelfAssigned(boolean value) { selfAssigned = value; }

    public void setLastUpdateMs(long value) { lastUpdateMs = value; }

    public ArrayList<InfoLogType> getInfoLog() { return infoLog; }

    public OrderIDType getEmptyOrderId() { return emptyOrderId; }

    public Address getPickupAddress() { return pickupAddress; }

    public void setCarVisible(boolean value) { startFare = value; }

    public void setGpsReliable(boolean value) { gpsReliable = value; }

    public Location getLocation() { return lastLocation; }

    public Address getDestinationAddress() { return destinationAddress; }

    public long getPaymentOperationId() { return paymentOperationId; }

    public void setNavigating(boolean value) { navigating = value; }

    public void setReady(boolean value) { ready = value; }

    public void onDistanceChanged(double value) {}

    public void onLocationChanged(Location location) {}

    // Kept by ConnectionService: pending prompts, the course start snapshot and device status.
    private boolean setPriceRequested = false;
    private boolean alertPending = false;
    private boolean inForeground = false;
    private Date routeStartDate = null;
    private double routeStartMileage = 0;
    private Location routeStartLocation = null;
    private int networkType = 0;
    private boolean mockLocationDetected = false;
    private long areaContoursTimestamp = 0;

    public boolean isSetPriceRequested() { return setPriceRequested; }

    public void setSetPriceRequested(boolean value) { setPriceRequested = value; }

    public boolean isAlertPending() { return alertPending; }

    public void setAlertPending(boolean value) { alertPending = value; }

    public boolean isInForeground() { return inForeground; }

    public void setInForeground(boolean value) { inForeground = value; }

    public Date getRouteStartDate() { return routeStartDate; }

    public void setRouteStartDate(Date value) { routeStartDate = value; }

    public double getRouteStartMileage() { return routeStartMileage; }

    public void setRouteStartMileage(double value) { routeStartMileage = value; }

    public Location getRouteStartLocation() { return routeStartLocation; }

    public void setRouteStartLocation(Location value) { routeStartLocation = value; }

    /** Kilometres driven, from the bonus distance (metres) that DistanceTracker sums. */
    public double getSumDistance() { return bonus / 1000; }

    public int getNetworkType() { return networkType; }

    public void setNetworkType(int value) { networkType = value; }

    public boolean isMockLocationDetected() { return mockLocationDetected; }

    public void setMockLocationDetected(boolean value) { mockLocationDetected = value; }

    public long getAreaContoursTimestamp() { return areaContoursTimestamp; }

    public void setAreaContoursTimestamp(long value) { areaContoursTimestamp = value; }

    /**
     * Clears the terminal's data when the service disconnects or ends: the session, the taxi's state, its orders and
     * the pending order offers. The next sign-in gets them from the server again.
     */
    public void disconnect() {
        // The session is cleared first. setTaxiStatus(0) then also clears pendingAction, because 0
        // is neither 3 nor 4.
        setSession(false, null, "");
        setTaxiStatus(0);
        // The fields are set directly, bypassing setSelectedOrder, so clearing the selected order
        // sends no tariff broadcast.
        selectedOrder = currentOrder = lastOrder = null;
        // Only the fields below are reset here. Lists such as sortedOrders and the via timers keep
        // their contents.
        openOrders.clear();
        pendingOrder = null;
        secondOrder = null;
        thirdOrder = null;
    }
}
