package com.quanenor.terminal.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.MainActivity;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.service.heartbeat.DefaultHeartbeat;
import com.quanenor.terminal.service.heartbeat.Heartbeat;
import com.quanenor.terminal.service.tracking.TrackingManager;
import com.quanenor.terminal.types.ConfirmPriceType;
import com.quanenor.terminal.types.MyPreferenceType;
import com.quanenor.terminal.types.NewOrderType;
import com.quanenor.terminal.types.OrderAddressType;
import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.types.OrderModificationType;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.types.SmsMessageType;
import com.quanenor.terminal.types.TextMessageType;
import com.quanenor.terminal.types.ViaPassengerType;
import com.quanenor.terminal.types.ViaType;
import com.quanenor.terminal.util.AppConfig;
import com.quanenor.terminal.util.Config;
import com.quanenor.terminal.util.DeviceReporter;
import com.quanenor.terminal.util.DeviceUtils;
import com.quanenor.terminal.util.PriceCalculator;
import com.quanenor.terminal.util.SoundManager;
import com.quanenor.terminal.util.TimeUtils;
import com.quanenor.terminal.util.geocoder.model.Address;

import terminal.client.core.audio.AudioPlayer;
import terminal.client.core.audio.AudioQueue;
import terminal.client.core.audio.speech.SpeechItem;
import terminal.client.core.audio.speech.SpeechSequence;
import terminal.client.core.audio.tts.TextToSpeechManager;
import terminal.client.core.broadcast.BroadcastSender;
import app.connection.Connection;
import terminal.client.core.connection.ConnectionEventHandler;
import app.connection.ConnectionState;
import terminal.client.core.connection.DisconnectedConnection;
import terminal.client.core.connection.ServerConfig;
import terminal.client.core.connection.tcp.TcpConnection;
import terminal.client.core.connection.websocket.WebSocketConnection;
import terminal.client.core.messages.AddViaPassengerRequest;
import terminal.client.core.messages.AddViaRequest;
import terminal.client.core.messages.AskForConfirmPriceRequest;
import terminal.client.core.messages.AssignToShiftRequest;
import terminal.client.core.messages.AudioInMessage;
import terminal.client.core.messages.CalculateRouteRequest;
import app.network.message.CancelOrderRequest;
import terminal.client.core.messages.CancelReservedOrderRequest;
import terminal.client.core.messages.CancelTermReservedOrderRequest;
import terminal.client.core.messages.CheckUpdateRequest;
import terminal.client.core.messages.CloseApplicationRequest;
import terminal.client.core.messages.CloseReservedOrderRequest;
import terminal.client.core.messages.ConfirmMessageRequest;
import terminal.client.core.messages.ConfirmViaPassengerRequest;
import terminal.client.core.messages.CreateOrderRequest;
import terminal.client.core.messages.GetAreaContourRequest;
import terminal.client.core.messages.GetAreaStatusRequest;
import terminal.client.core.messages.GetAreasInfoRequest;
import terminal.client.core.messages.GetAreasRequest;
import terminal.client.core.messages.GetBalanceRequest;
import terminal.client.core.messages.GetBillsHistoryRequest;
import terminal.client.core.messages.GetCancelReasonsRequest;
import terminal.client.core.messages.GetConfigurationRequest;
import terminal.client.core.messages.GetCustomerRequest;
import terminal.client.core.messages.GetDriverInfoRequest;
import terminal.client.core.messages.GetDriverStatementsHistoryRequest;
import terminal.client.core.messages.GetDriverStatusRequest;
import terminal.client.core.messages.GetMessagesRequest;
import terminal.client.core.messages.GetNotificationsRequest;
import terminal.client.core.messages.GetOrderInfoRequest;
import terminal.client.core.messages.GetOrdersHistoryRequest;
import terminal.client.core.messages.GetQueueRequest;
import terminal.client.core.messages.GetShiftsRequest;
import terminal.client.core.messages.GetStandInfoRequest;
import terminal.client.core.messages.GetStandsRequest;
import terminal.client.core.messages.GetStatisticsRequest;
import terminal.client.core.messages.GetStockOrdersRequest;
import terminal.client.core.messages.GetSummaryRequest;
import terminal.client.core.messages.GetTariffsRequest;
import terminal.client.core.messages.GetTaxiBaseInfoRequest;
import terminal.client.core.messages.GetTaxiListRequest;
import terminal.client.core.messages.GetTaxiPositionRequest;
import terminal.client.core.messages.GetWorkTimeRequest;
import terminal.client.core.messages.InitializationRequest;
import terminal.client.core.messages.KeepAliveMessage;
import terminal.client.core.messages.LogoutRequest;
import terminal.client.core.messages.NewOrderReplay;
import terminal.client.core.messages.OrderArrivedRequest;
import terminal.client.core.messages.OrderTaxiRequest;
import terminal.client.core.messages.PictureMessage;
import terminal.client.core.messages.PositionReport;
import terminal.client.core.messages.SendSmsRequest;
import terminal.client.core.messages.SetAddressRequest;
import terminal.client.core.messages.SetAmountRequest;
import terminal.client.core.messages.SetAreaIdRequest;
import terminal.client.core.messages.SetAvailabilityRequest;
import terminal.client.core.messages.SetCarMileageRequest;
import terminal.client.core.messages.SetCredentialsRequest;
import terminal.client.core.messages.SetCustomerInCarRequest;
import terminal.client.core.messages.SetDestinationAreaRequest;
import terminal.client.core.messages.SetDriverRequest;
import terminal.client.core.messages.SetOrderCouponRequest;
import terminal.client.core.messages.SetOrderFlowExecutionStepRequest;
import terminal.client.core.messages.SetOrderFromStreetRequest;
import terminal.client.core.messages.SetOrderPaymentMethodRequest;
import terminal.client.core.messages.SetOrderPriceRequest;
import terminal.client.core.messages.SetOrderReminderRequest;
import terminal.client.core.messages.SetPauseRequest;
import terminal.client.core.messages.SetPhoneNumberRequest;
import terminal.client.core.messages.SetPreferencesRequest;
import terminal.client.core.messages.SetRatingRequest;
import terminal.client.core.messages.SetStandIdRequest;
import terminal.client.core.messages.SetTerminalStateRequest;
import terminal.client.core.messages.SetTimeToFreeRequest;
import terminal.client.core.messages.SetTravelTimeRequest;
import terminal.client.core.messages.TakeOrderFromStockRequest;
import terminal.client.core.messages.TextMessagesRequest;
import terminal.client.core.state.TerminalData;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Foreground service that owns the single server connection, turns connection and order broadcasts
 * into alarms, prompts and notifications, and forwards every request in ConnectionServiceApi to
 * the current Connection. The Handlers are created with the service, which Android creates on the
 * main thread, so every posted timeout runs on the main thread. The Timers run on their own
 * threads.
 */
public class ConnectionService extends Service implements ConnectionServiceApi {
    private NotificationManager notificationManager;
    private final IBinder binder = new LocalBinder();
    private HandlerThread backgroundThread = null;
    private final ServiceReceiver receiver = new ServiceReceiver();
    private final ServiceMonitor serviceMonitor = new ServiceMonitor(this);
    private final TrackingManager trackingManager = new TrackingManager(this);
    private final ConnectionWatchdog connectionWatchdog = new ConnectionWatchdog();
    private final StatusUpdater statusUpdater = new StatusUpdater(this);
    private final PingScheduler pingScheduler = new PingScheduler(this);
    private final Heartbeat heartbeat = new DefaultHeartbeat(this);
    private Timer positionTimer = null;
    private boolean connectRequested = false;
    private Timer connectTimeoutTimer = null;
    private ConnectionState notificationState = ConnectionState.Disconnected;
    private final Handler newOrderHandler = new Handler();
    private Runnable newOrderTimeout = null;
    private final Handler reservationHandler = new Handler();
    private Runnable reservationTimeout = null;
    private final Handler termReservationHandler = new Handler();
    private Runnable termReservationTimeout = null;
    private final Handler orderModifiedHandler = new Handler();
    private Runnable orderModifiedTimeout = null;
    private boolean running = false;
    private final BroadcastSender broadcastSender = new BroadcastSender(this);
    /**
     * Starts as a DisconnectedConnection so requests made before connect() have an object to go
     * to. connect() replaces it with a new TCP or WebSocket connection on each attempt.
     */
    private Connection connection = new DisconnectedConnection();

    private void onShowSetOrderPrice() {
        showMainActivity(this);
        TerminalData data = TerminalData.INSTANCE;
        // The main activity is shown in every case, but the price prompt is raised only when the
        // feature is enabled and either the taximeter price or the order price is exactly 0.0.
        if (data.isSetOrderPriceEnabled() && (data.getTaximeter().price == 0.0 || data.getOrderPrice() == 0.0)) {
            data.setSetOrderPricePending(true);
            broadcastSender.sendShowSetOrderPrice();
        }
    }

    private void onStillAtWorkReceived(int timeout) {
        showMainActivity(this);
        TerminalData data = TerminalData.INSTANCE;
        data.setStillAtWorkPending(true);
        data.setStillAtWorkTimeout(timeout);
        broadcastSender.sendStillAtWork();
    }

    private void onWhenEndReceived() {
        showMainActivity(this);
        TerminalData.INSTANCE.setWhenEndPending(true);
        broadcastSender.sendWhenEnd();
    }

    private void onWhenPickupReceived() {
        showMainActivity(this);
        TerminalData.INSTANCE.setWhenPickupPending(true);
        broadcastSender.sendWhenPickup();
    }

    /**
     * Starts the activity only if it is not already running. Starting an activity from a service
     * context requires the new-task flag.
     */
    private void showMainActivity(Context context) {
        if (!TerminalData.INSTANCE.isMainActivityRunning()) {
            Intent intent = new Intent("intent.my.action");
            intent.setComponent(new ComponentName(context.getPackageName(), MainActivity.class.getName()));
            // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP
            intent.setFlags(335544320);
            startActivity(intent);
        }
    }

    private void sendPositionReport() {
        PositionReport report = new PositionReport();
        TerminalData data = TerminalData.INSTANCE;
        Location location = data.getLastLocation();
        if (location != null) {
            report.latitude = location.getLatitude();
            report.longitude = location.getLongitude();
            // Location speed is in m/s and is truncated to whole km/h. For example, 4.9 m/s gives
            // 17.64, which becomes 17.
            double speed = location.getSpeed();
            Double.isNaN(speed);
            // m/s to km/h
            report.speed = (int) (speed * 3.6);
        } else {
            report.longitude = 0.0;
            report.latitude = 0.0;
            report.speed = 0;
        }
        report.gpsStatus = data.getGpsStatus();
        report.orderPrice = data.getOrderPrice();
        report.orderDistance = data.getOrderDistance();
        report.taximeterMode = data.getTaximeter().getMode();
        report.taximeterDistance = data.getTaximeter().distance;
        report.taximeterState = data.getTaximeter().state;
        report.taximeterTariff = data.getTaximeter().tariff;
        report.taximeterWaitingTime = data.getTaximeter().waitingTime;
        report.taximeterStartTime = data.getTaximeter().startTime;
        report.taximeterEndTime = data.getTaximeter().endTime;
        report.networkType = data.getNetworkType();
        report.accuracy = data.getLocationAccuracy();
        report.batteryLevel = DeviceUtils.getBatteryLevel();
        report.totalMileage = data.getTotalMileage();
        connection.send(report);
    }

    /**
     * After 30 s the timer tries to close the connection and clears its own field, so a later
     * Connecting can start a new timer. It runs on the Timer thread, not the main thread.
     */
    private void startConnectTimeoutTimer() {
        (connectTimeoutTimer = new Timer()).schedule(new TimerTask() {
            @Override
            public void run() {
                ConnectionService.this.closeConnection();
                ConnectionService.this.connectTimeoutTimer = null;
            }
        }, 30000L);
    }

    /**
     * The first report goes out 5 s after Connected, then one every 5 s, from the Timer thread.
     */
    private void startPositionTimer() {
        (positionTimer = new Timer()).schedule(new TimerTask() {
            @Override
            public void run() {
                ConnectionService.this.sendPositionReport();
            }
        }, 5000L, 5000L);
    }

    private void stopConnectTimeoutTimer() {
        Timer connectTimeoutTimer = this.connectTimeoutTimer;
        if (connectTimeoutTimer != null) {
            connectTimeoutTimer.cancel();
            this.connectTimeoutTimer = null;
        }
    }

    private void stopPositionTimer() {
        Timer positionTimer = this.positionTimer;
        if (positionTimer != null) {
            positionTimer.cancel();
            this.positionTimer = null;
        }
    }

    /**
     * With a network, the server is asked whether the application may close. Without one, the
     * application closes locally at once.
     */
    private void closeApplicationIfAllowed() {
        if (DeviceUtils.isNetworkAvailable()) {
            CloseApplicationRequest request = new CloseApplicationRequest();
            connection.send(request);
        } else {
            broadcastSender.sendCloseApplication(true, "", false);
        }
    }

    private void startBackgroundThread() {
        (backgroundThread = new HandlerThread("ConnectionServiceBackgroundThread", 10)).start();
        new Handler(backgroundThread.getLooper());
    }

    private Notification createNotification(ConnectionState state) {
        Intent intent = new Intent("intent.my.action");
        intent.setComponent(new ComponentName(getPackageName(), MainActivity.class.getName()));
        // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP
        intent.setFlags(335544320);
        PendingIntent activity = PendingIntent.getActivity(this, 0, intent, 0);
        // NotificationChannel exists only from API 26. On older versions the builder gets an empty
        // channel id.
        String channelId = Build.VERSION.SDK_INT >= 26 ? createNotificationChannel() : "";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.j(getString(R.string.quanenor_terminal));
        builder.s(System.currentTimeMillis());
        builder.f(false);
        builder.n(true);
        builder.h(activity);
        builder.o(2);
        builder.setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.ic_notification_large)).getBitmap());
        if (state == ConnectionState.Connected) {
            builder.r(getString(R.string.terminal_connected));
            builder.i(getString(R.string.connected));
            builder.p(R.drawable.ic_notification_connected);
        } else if (state == ConnectionState.Disconnected) {
            builder.r(getString(R.string.terminal_disconnected));
            builder.i(getString(R.string.disconnected));
            builder.p(R.drawable.ic_notification_connecting);
        } else {
            builder.r(getString(R.string.terminal_connecting));
            builder.i(getString(R.string.connecting_dots));
            builder.p(R.drawable.ic_notification_connecting);
        }
        Notification notification = builder.b();
        // FLAG_FOREGROUND_SERVICE
        notification.flags |= 0x40;
        // Records which state the visible notification shows. ServiceReceiver reads this to
        // suppress repeated Connecting and Reconnect updates.
        this.notificationState = state;
        return notification;
    }

    private String createNotificationChannel() {
        String name = getString(R.string.notification_channel_name);
        NotificationChannel channel = new NotificationChannel("connection_service_quanenor_terminal_no_sounds", name, 2);
        // If the NotificationManager is missing, no channel is created and an empty id is
        // returned.
        NotificationManager manager = notificationManager;
        if (manager != null) {
            // Removes the channel registered under the older id. Any failure is ignored so the new
            // channel is still created.
            try {
                manager.deleteNotificationChannel("connection_service_quanenor_terminal");
            } catch (Exception exception) {
                exception.getMessage();
            }
            notificationManager.createNotificationChannel(channel);
            return "connection_service_quanenor_terminal_no_sounds";
        }
        return "";
    }

    /**
     * quit() discards any messages still queued on the background thread.
     */
    private void stopBackgroundThread() {
        HandlerThread backgroundThread = this.backgroundThread;
        if (backgroundThread != null) {
            backgroundThread.quit();
            this.backgroundThread = null;
        }
        this.backgroundThread = null;
    }

    /**
     * Calls disconnect only on a connected connection, so calling this twice or before any connect
     * does nothing.
     */
    private void closeConnection() {
        if (connection.isConnected()) {
            connection.disconnect();
        }
    }

    /**
     * Safe to call when no timeout is pending. The alarm is stopped anyway, and the
     * timestamp-changed broadcast is sent only when a timestamp was set, so repeated calls do not
     * repeat it.
     */
    private void cancelNewOrderTimeout() {
        Runnable newOrderTimeout = this.newOrderTimeout;
        if (newOrderTimeout != null) {
            newOrderHandler.removeCallbacks(newOrderTimeout);
            this.newOrderTimeout = null;
        }
        SoundManager.player.stopNewOrderAlarm(this);
        TerminalData data = TerminalData.INSTANCE;
        // A timestamp of 0 means no new order offer is pending.
        if (data.getNewOrderTimestamp() != 0L) {
            data.setNewOrderTimestamp(0L);
            broadcastSender.sendNewOrderTimestampChanged();
        }
    }

    private void cancelReservationTimeout() {
        Runnable reservationTimeout = this.reservationTimeout;
        if (reservationTimeout != null) {
            reservationHandler.removeCallbacks(reservationTimeout);
            this.reservationTimeout = null;
        }
        SoundManager.player.stopNewOrderAlarm(this);
        TerminalData data = TerminalData.INSTANCE;
        if (data.getReservationTimestamp() != 0L) {
            data.setReservationTimestamp(0L);
            broadcastSender.sendReservationTimestampChanged();
        }
    }

    private void cancelTermReservationTimeout() {
        Runnable termReservationTimeout = this.termReservationTimeout;
        if (termReservationTimeout != null) {
            termReservationHandler.removeCallbacks(termReservationTimeout);
            this.termReservationTimeout = null;
        }
        SoundManager.player.stopNewOrderAlarm(this);
        TerminalData data = TerminalData.INSTANCE;
        if (data.getTermReservationTimestamp() != 0L) {
            data.setTermReservationTimestamp(0L);
            broadcastSender.sendTermReservationTimestampChanged();
        }
    }

    private void requestAreaContour(int areaId) {
        String message = "getAreaContour areaId=" + areaId;
        GetAreaContourRequest request = new GetAreaContourRequest();
        request.areaId = areaId;
        connection.send(request);
    }

    private void requestInitialization() {
        connection.send(new InitializationRequest());
    }

    private void restoreTerminalState() {
        int state = TerminalData.INSTANCE.getTerminalState();
        // A stored state of 0 is sent as 1. Any other value is sent unchanged.
        setTerminalState(state == 0 ? 1 : state);
    }

    private void stopOrderModifiedAlarm() {
        SoundManager.player.stopOrderModifiedAlarm(this);
    }

    private void onConfirmCodeReceived(ViaPassengerType viaPassenger, double distance, long time) {
        showMainActivity(this);
        broadcastSender.sendConfirmCode(viaPassenger, distance, time);
    }

    /**
     * Alerts only when no activity is visible. The configuration string must be exactly "true" to
     * allow speech, and a missing key counts as "true".
     */
    private void onNewOrdersOnStock(ArrayList<OrderType> orders) {
        if (!MyApplication.isActivityVisible()) {
            boolean showInNotificationBar = getSharedPreferences("SharedPreferences_ConfigurationBundle", 0)
                    .getString("ShowOrderOnStockInNotificationBar", "true").equals("true");
            if (AppConfig.isNewOrderOnStockNotificationEnabled()) {
                boolean voiceNotifications = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getBoolean("pref_key_voice_notifications_new_order_on_stock", false);
                // Speech needs TTS initialized, the voice preference on (default off) and the
                // notification-bar setting. Otherwise the plain new-order-on-stock sound plays.
                if (TextToSpeechManager.getInstance().isInitialized() && voiceNotifications && showInNotificationBar) {
                    // Reads the heading, then each order's description. After the heading and
                    // after each description, the same non-text item is added.
                    SpeechSequence sequence = new SpeechSequence(System.currentTimeMillis());
                    sequence.add(new SpeechItem(1, getString(R.string.new_orders_on_stock_speak)));
                    sequence.add(new SpeechItem(2, null, 500));
                    for (OrderType order : orders) {
                        sequence.add(new SpeechItem(1, order.getDescription(getApplicationContext())));
                        sequence.add(new SpeechItem(2, null, 500));
                    }
                    AudioQueue.getInstance().enqueue(sequence);
                } else {
                    SoundManager.play(this, SoundManager.SoundType.NEW_ORDER_ON_STOCK);
                }
            }
        }
    }

    private void onNewOrderReceived(OrderType order) {
        // A null order starts no alarm and no timeout.
        if (order == null) {
            return;
        }
        // If the driver does not answer in time, the offer is rejected with timeout=true. For
        // example, an auto-reject timeout of 15 s posts this after 15000 ms. sendNewOrderReplay
        // then cancels this same timeout.
        newOrderTimeout = new Runnable() {
            @Override
            public void run() {
                ConnectionService.this.sendNewOrderReplay(false, true, 0, false, false, order.orderId, null);
                MyApplication.getInstance().showToast(R.string.order_was_automatically_rejected);
            }
        };
        SoundManager.player.startNewOrderAlarm(this);
        TerminalData.INSTANCE.setNewOrderTimestamp(TimeUtils.now());
        broadcastSender.sendNewOrderTimestampChanged();
        newOrderHandler.postDelayed(newOrderTimeout, Config.getAutoRejectTimeout() * 1000);
        showMainActivity(this);
    }

    private void onNewOrderReservationReceived(OrderType order) {
        // Same as for a new order, but the reply is marked reserved, so it clears the reserved
        // order and its own timeout.
        reservationTimeout = new Runnable() {
            @Override
            public void run() {
                ConnectionService.this.sendNewOrderReplay(false, true, 0, true, false, order.orderId, null);
                MyApplication.getInstance().showToast(R.string.reserved_order_was_automatically_rejected);
            }
        };
        SoundManager.player.startNewOrderAlarm(this);
        TerminalData.INSTANCE.setReservationTimestamp(TimeUtils.now());
        broadcastSender.sendReservationTimestampChanged();
        reservationHandler.postDelayed(reservationTimeout, Config.getAutoRejectTimeout() * 1000);
        showMainActivity(this);
    }

    private void onNewOrderTermReservationReceived(OrderType order) {
        // The term-reserved reply also passes the order itself and clears the term-reserved order.
        termReservationTimeout = new Runnable() {
            @Override
            public void run() {
                ConnectionService service = ConnectionService.this;
                OrderType type = order;
                service.sendNewOrderReplay(false, true, 0, false, true, type.orderId, type);
                MyApplication.getInstance().showToast(R.string.reserved_order_was_automatically_rejected);
            }
        };
        SoundManager.player.startNewOrderAlarm(this);
        TerminalData.INSTANCE.setTermReservationTimestamp(TimeUtils.now());
        broadcastSender.sendTermReservationTimestampChanged();
        termReservationHandler.postDelayed(termReservationTimeout, Config.getAutoRejectTimeout() * 1000);
        showMainActivity(this);
    }

    private void onOrderDataModified() {
        OrderModificationType modification = TerminalData.INSTANCE.getOrderModification();
        // Only modifications flagged as alerts raise the alarm. The alarm stops by itself after
        // the auto-reject timeout, or earlier through stopOrderModifiedSound.
        if (modification != null && modification.alert) {
            broadcastSender.sendOrderDataModified();
            SoundManager.player.startOrderModifiedAlarm();
            Runnable runnable = orderModifiedTimeout = () -> stopOrderModifiedAlarm();
            orderModifiedHandler.postDelayed(runnable, Config.getAutoRejectTimeout() * 1000);
            showMainActivity(this);
        }
    }

    @Override
    public void sendSetAmountReq(double amount) {
        SetAmountRequest request = new SetAmountRequest();
        request.amount = amount;
        connection.send(request);
    }

    @Override
    public void getBalance() {
        GetBalanceRequest request = new GetBalanceRequest();
        connection.send(request);
    }

    @Override
    public void sendSetTravelTimeReq(OrderIDType orderId, int minutes) {
        String message = "sendSetTravelTimeReq minutes = " + minutes;
        SetTravelTimeRequest request = new SetTravelTimeRequest();
        request.orderId = orderId;
        request.minutes = minutes;
        connection.send(request);
    }

    @Override
    public void getDriverInfo() {
        connection.send(new GetDriverInfoRequest());
    }

    /**
     * The two flags select which pending offer is being answered: neither means a new order,
     * reserved alone means a reservation, and any case with termReserved means a term reservation.
     * Cancelling the matching timeout first also stops the alarm and resets its timestamp.
     */
    @Override
    public void sendNewOrderReplay(boolean accepted, boolean timeout, int reasonId, boolean reserved, boolean termReserved, OrderIDType orderId, OrderType order) {
        String message = "sendNewOrderReplay accepted = " + accepted + " timeout = " + timeout + " reasonId = " + reasonId;
        if (!reserved && !termReserved) {
            cancelNewOrderTimeout();
        } else if (reserved && !termReserved) {
            cancelReservationTimeout();
        } else {
            cancelTermReservationTimeout();
        }
        TerminalData data = TerminalData.INSTANCE;
        // Any pending new order is moved into lastOrderId and cleared, whichever kind of offer is
        // being answered.
        OrderType newOrder = data.getNewOrder();
        if (newOrder != null) {
            data.setLastOrderId(newOrder.orderId);
            data.setNewOrder(null);
        }
        if (reserved) {
            data.setReservedOrder(null);
        }
        if (termReserved) {
            data.setTermReservedOrder(null);
        }
        NewOrderReplay replay = new NewOrderReplay();
        replay.accepted = accepted;
        replay.timeout = timeout;
        replay.reasonId = reasonId;
        replay.orderId = orderId;
        connection.send(replay);
    }

    @Override
    public void sendConfirmMessageReq(long messageId) {
        ConfirmMessageRequest request = new ConfirmMessageRequest();
        request.messageId = messageId;
        connection.send(request);
    }

    @Override
    public void sendSetCredentialsReq(String login, String password, boolean remember) {
        SetCredentialsRequest request = new SetCredentialsRequest();
        request.login = login;
        request.password = password;
        request.remember = remember;
        connection.send(request);
    }

    public void sendPicture(String fileName, boolean verification) {
        String message = "sendPicture fileName = " + fileName;
        PictureMessage picture = new PictureMessage();
        picture.fileName = fileName;
        picture.verification = verification;
        connection.send(picture);
    }

    @Override
    public void orderTaxi(String street, String houseNumber, String city, double latitude, double longitude, String comment) {
        String message = "orderTaxi " + street + " " + houseNumber + " " + city + " (" + latitude + ", " + longitude + ")";
        OrderTaxiRequest request = new OrderTaxiRequest();
        request.street = street;
        request.houseNumber = houseNumber;
        request.city = city;
        request.latitude = latitude;
        request.longitude = longitude;
        request.comment = comment;
        connection.send(request);
    }

    public void sendKeepAlive() {
        KeepAliveMessage keepAlive = new KeepAliveMessage();
        connection.send(keepAlive);
    }

    @Override
    public void getOrdersHistory(Date from, Date to) {
        GetOrdersHistoryRequest request = new GetOrdersHistoryRequest();
        String message = "getOrdersHistory " + from.toString() + to.toString();
        request.from = from;
        request.to = to;
        connection.send(request);
    }

    public void sendSetAvailabilityReq(boolean available) {
        SetAvailabilityRequest request = new SetAvailabilityRequest();
        request.available = available;
        connection.send(request);
    }

    @Override
    public void sendPreferences(ArrayList<MyPreferenceType> preferences) {
        SetPreferencesRequest request = new SetPreferencesRequest();
        request.preferences = preferences;
        connection.send(request);
    }

    public void sendLogoutReq() {
        LogoutRequest request = new LogoutRequest();
        connection.send(request);
    }

    @Override
    public void sendVoucherPaymentCompletedReq(OrderIDType orderId, double amount, boolean completed, String voucherNumber, String transactionId, long time) {
        String message = "sendVoucherPaymentCompletedReq " + completed;
        VoucherPaymentCompletedRequest request = new VoucherPaymentCompletedRequest();
        request.orderId = orderId;
        request.amount = amount;
        request.completed = completed;
        request.voucherNumber = voucherNumber;
        request.transactionId = transactionId;
        request.time = time;
        connection.send(request);
    }

    @Override
    public void getShifts(int offset) {
        String message = "getShifts offset = " + offset;
        GetShiftsRequest request = new GetShiftsRequest();
        request.offset = offset;
        connection.send(request);
    }

    @Override
    public void getStatistics() {
        GetStatisticsRequest request = new GetStatisticsRequest();
        connection.send(request);
    }

    @Override
    public void sendSetStandIdReq(int areaId) {
        String message = "sendSetStandIdReq areaId = " + areaId;
        SetStandIdRequest request = new SetStandIdRequest();
        request.areaId = areaId;
        connection.send(request);
    }

    @Override
    public void getStandInfo(int standId) {
        GetStandInfoRequest request = new GetStandInfoRequest();
        request.standId = standId;
        request.allStands = false;
        connection.send(request);
    }

    /**
     * Cancels the pending auto-stop as well, so it cannot fire after a later alarm has been
     * started.
     */
    public void stopOrderModifiedSound() {
        SoundManager.player.stopOrderModifiedAlarm(this);
        Runnable orderModifiedTimeout = this.orderModifiedTimeout;
        if (orderModifiedTimeout != null) {
            orderModifiedHandler.removeCallbacks(orderModifiedTimeout);
            this.orderModifiedTimeout = null;
        }
    }

    @Override
    public void getMessages() {
        GetMessagesRequest request = new GetMessagesRequest();
        connection.send(request);
    }

    @Override
    public void setOrderFlowExecutionStep(int step) {
        String message = "setOrderFlowExecutionStep step=" + step;
        SetOrderFlowExecutionStepRequest request = new SetOrderFlowExecutionStepRequest();
        request.step = step;
        connection.send(request);
    }

    @Override
    public void sendSetOrderCouponReq(OrderIDType orderId, String code, double discount) {
        SetOrderCouponRequest request = new SetOrderCouponRequest();
        request.code = code;
        request.orderId = orderId;
        request.discount = discount;
        connection.send(request);
    }

    @Override
    public void getBillsHistory(Date from, Date to) {
        GetBillsHistoryRequest request = new GetBillsHistoryRequest();
        String message = "getBillsHistory " + from.toString() + to.toString();
        request.from = from;
        request.to = to;
        connection.send(request);
    }

    @Override
    public void getStockOrders(int range) {
        String message = "getStockOrders in range = " + range + "km";
        GetStockOrdersRequest request = new GetStockOrdersRequest();
        request.range = range;
        connection.send(request);
    }

    @Override
    public void getAreas() {
        GetAreasRequest request = new GetAreasRequest();
        connection.send(request);
    }

    @Override
    public void sendSms(SmsMessageType sms) {
        SendSmsRequest request = new SendSmsRequest();
        request.sms = sms;
        connection.send(request);
    }

    /**
     * If a connection already exists, this only tells the UI it is connected, and only when its
     * state is Connected. It never opens a second connection.
     */
    @Override
    public void connect() {
        boolean connected = connection.isConnected();
        int pin = 0;
        if (connected) {
            if (connection.getState() == ConnectionState.Connected) {
                broadcastSender.sendConnectingState(false, true);
            }
            return;
        }
        try {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String wsAddress = defaultSharedPreferences.getString("pref_key_ws_address", "");
            String serverIp = defaultSharedPreferences.getString("pref_key_server_ip", "");
            String serverIpBackup = defaultSharedPreferences.getString("pref_key_server_ip_backup", "");
            String portNumber = defaultSharedPreferences.getString("pref_key_port_number", "");
            String licenceText = defaultSharedPreferences.getString("pref_key_licence", "");
            String pinText = defaultSharedPreferences.getString("pref_key_pin", "");
            // An empty port, licence or pin preference becomes 0. Text that is not a number throws
            // NumberFormatException, which the catch below swallows. In that case connectRequested
            // stays unchanged and no connection is attempted.
            int port;
            if (portNumber.isEmpty()) {
                port = 0;
            } else {
                port = Integer.valueOf(portNumber);
            }
            int licence = licenceText.isEmpty() ? 0 : Integer.valueOf(licenceText).intValue();
            if (!pinText.isEmpty()) {
                pin = Integer.valueOf(pinText);
            }
            // The same port value is passed for the primary server and for the backup server.
            ServerConfig config = new ServerConfig(wsAddress, serverIp, port, serverIpBackup, port);
            // Must be set before connect(), so that the Connecting broadcast it causes arms the 30
            // s connect timeout in ServiceReceiver.
            connectRequested = true;
            // An empty WebSocket address selects TCP. Any non-empty address selects WebSocket,
            // even when a server IP is also set.
            if (wsAddress.isEmpty()) {
                connection = new TcpConnection(new ConnectionEventHandler(this));
            } else {
                connection = new WebSocketConnection(new ConnectionEventHandler(this));
            }
            connection.connect(config, licence, pin);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void getCancelReasons() {
        connection.send(new GetCancelReasonsRequest());
    }

    @Override
    public void getDriverStatementsHistory(Date from, Date to) {
        GetDriverStatementsHistoryRequest request = new GetDriverStatementsHistoryRequest();
        String message = "getDriverStatementsHistory " + from.toString() + to.toString();
        request.from = from;
        request.to = to;
        connection.send(request);
    }

    @Override
    public void sendConfirmViaPassengerReq(OrderIDType orderId, ViaPassengerType viaPassenger) {
        ConfirmViaPassengerRequest request = new ConfirmViaPassengerRequest();
        request.orderId = orderId;
        request.viaPassenger = viaPassenger;
        connection.send(request);
    }

    @Override
    public void logout() {
        // The logging-out flag is set before the request and the local close, so handlers that run
        // afterwards can see it.
        TerminalData.INSTANCE.setLoggingOut(true);
        sendLogoutReq();
        broadcastSender.sendCloseApplication(true, "", false);
    }

    @Override
    public void sendCancelOrderWithFeeReq(int fee) {
        // The current order id is kept as lastOrderId before the cancel request is sent. The other
        // cancel variants do the same.
        TerminalData data = TerminalData.INSTANCE;
        OrderType order = data.getCurrentOrder();
        if (order != null) {
            data.setLastOrderId(order.orderId);
        }
        CancelOrderRequest request = new CancelOrderRequest();
        request.withFee = true;
        request.fee = fee;
        connection.send(request);
    }

    @Override
    public void sendTextMessages(ArrayList<TextMessageType> messages) {
        TextMessagesRequest request = new TextMessagesRequest();
        request.messages = messages;
        connection.send(request);
    }

    @Override
    public void sendSetCustomerInCarReq(OrderIDType orderId) {
        String message = "sendSetCustomerInCarReq orderId: " + orderId;
        SetCustomerInCarRequest request = new SetCustomerInCarRequest();
        request.orderId = orderId;
        connection.send(request);
    }

    @Override
    public void getTerminalConfiguration() {
        GetConfigurationRequest request = new GetConfigurationRequest();
        connection.send(request);
    }

    @Override
    public void getCustomer(String phone, String nip, int billCompanyId, int billGroupId) {
        String message = "getCustomer phone: " + phone + " nip: " + nip + " billCompanyId: " + billCompanyId + " billGroupId: " + billGroupId;
        GetCustomerRequest request = new GetCustomerRequest();
        request.phone = phone;
        request.nip = nip;
        request.billCompanyId = billCompanyId;
        request.billGroupId = billGroupId;
        connection.send(request);
    }

    @Override
    public void sendCancelTermReservedOrderReq(int reasonId, OrderIDType orderId) {
        String message = "sendCancelTermReservedOrderReq reasonId = " + reasonId + " orderId" + orderId.value;
        CancelTermReservedOrderRequest request = new CancelTermReservedOrderRequest();
        request.reasonId = reasonId;
        request.orderId = orderId;
        connection.send(request);
    }

    @Override
    public void sendSetAreaIdReq(int areaId) {
        String message = "sendSetAreaIdReq areaId = " + areaId;
        SetAreaIdRequest request = new SetAreaIdRequest();
        request.areaId = areaId;
        connection.send(request);
    }

    @Override
    public void disconnect() {
        // Order matters. Periodic senders stop and TerminalData is cleared before the socket
        // closes, so nothing sends on the closing connection.
        heartbeat.stop();
        stopPositionTimer();
        serviceMonitor.onDisconnected();
        trackingManager.cancelUpdates();
        trackingManager.clearQueue();
        statusUpdater.onDisconnected();
        connectionWatchdog.stop();
        pingScheduler.stop();
        TerminalData data = TerminalData.INSTANCE;
        data.setSessionId(0);
        data.clear();
        closeConnection();
    }

    @Override
    public void sendSetOrderPriceReq(OrderIDType orderId, double priceBeforeDiscount, int action) {
        String message = "sendSetOrderPriceReq priceBeforeDiscount = " + priceBeforeDiscount + " action = " + action;
        SetOrderPriceRequest request = new SetOrderPriceRequest();
        request.orderId = orderId;
        request.priceBeforeDiscount = priceBeforeDiscount;
        request.action = action;
        connection.send(request);
    }

    @Override
    public void setTerminalState(int state) {
        String message = "setTerminalState state = " + state;
        // Marks the state change as pending before the request goes out.
        TerminalData.INSTANCE.setTerminalStatePending(true);
        SetTerminalStateRequest request = new SetTerminalStateRequest();
        request.state = state;
        connection.send(request);
    }

    @Override
    public void getTariffs() {
        connection.send(new GetTariffsRequest());
    }

    @Override
    public void getDriverStatus() {
        GetDriverStatusRequest request = new GetDriverStatusRequest();
        connection.send(request);
    }

    @Override
    public void sendSetPauseReq(boolean paused) {
        SetPauseRequest request = new SetPauseRequest();
        request.paused = paused;
        connection.send(request);
    }

    @Override
    public void sendAssignToShiftReq(long shiftId, boolean assign) {
        String message = "sendAssignToShiftReq id = " + shiftId + " assign " + assign;
        AssignToShiftRequest request = new AssignToShiftRequest();
        request.shiftId = shiftId;
        request.assign = assign;
        connection.send(request);
    }

    @Override
    public void sendSetOrderPaymentMethodReq(OrderIDType orderId, int method, int action) {
        String message = "sendSetOrderPaymentMethodReq method = " + method + " action = " + action;
        SetOrderPaymentMethodRequest request = new SetOrderPaymentMethodRequest();
        request.orderId = orderId;
        request.method = method;
        request.action = action;
        connection.send(request);
    }

    @Override
    public void sendSetTimeToFreeReq(int minutes) {
        String message = "sendSetTimeToFreeReq minutes = " + minutes;
        SetTimeToFreeRequest request = new SetTimeToFreeRequest();
        request.minutes = minutes;
        connection.send(request);
    }

    @Override
    public void checkForUpdate() {
        connection.send(new CheckUpdateRequest());
    }

    @Override
    public void getAreaStatus() {
        GetAreaStatusRequest request = new GetAreaStatusRequest();
        connection.send(request);
    }

    @Override
    public boolean isConnected() {
        return connection.isConnected();
    }

    @Override
    public void getStands() {
        GetStandsRequest request = new GetStandsRequest();
        request.all = true;
        connection.send(request);
    }

    @Override
    public void getTaxiBaseInfo(int taxiId) {
        String message = "getTaxiBaseInfo taxiId=" + taxiId;
        GetTaxiBaseInfoRequest request = new GetTaxiBaseInfoRequest();
        request.taxiId = taxiId;
        connection.send(request);
    }

    @Override
    public void getTaxiPosition(int taxiId) {
        String message = "getTaxiPosition taxiId=" + taxiId;
        GetTaxiPositionRequest request = new GetTaxiPositionRequest();
        request.taxiId = taxiId;
        connection.send(request);
    }

    @Override
    public void sendSetOrderReminderReq(long reminderId, OrderIDType orderId, Date date) {
        SetOrderReminderRequest request = new SetOrderReminderRequest();
        request.reminderId = reminderId;
        request.orderId = orderId;
        request.date = date;
        connection.send(request);
    }

    @Override
    public void sendCreateOrderReq(NewOrderType order) {
        CreateOrderRequest request = new CreateOrderRequest();
        request.phone = order.phone;
        Address pickupAddress = order.pickupAddress;
        // Without a pickup or destination address, those request fields are left unset.
        if (pickupAddress != null) {
            request.pickupAddress = pickupAddress.toString();
            Address pickup = order.pickupAddress;
            request.pickupLatitude = pickup.latitude;
            request.pickupLongitude = pickup.longitude;
        }
        Address destinationAddress = order.destinationAddress;
        if (destinationAddress != null) {
            request.destinationAddress = destinationAddress.toString();
            Address destination = order.destinationAddress;
            request.destinationLatitude = destination.latitude;
            request.destinationLongitude = destination.longitude;
        }
        request.comment = order.comment;
        // The estimated price is calculated from the order's distance with the current tariffs.
        // request.distance is assigned inside this call.
        request.estimatedPrice = PriceCalculator.calculate(request.distance = order.distance, TerminalData.INSTANCE.getTariffs());
        request.paymentMethod = order.paymentMethod;
        request.carType = order.carType;
        request.pickupTime = order.pickupTime;
        request.passengers = order.passengers;
        request.customerName = order.customerName;
        request.customerId = order.customerId;
        request.notes = order.notes;
        connection.send(request);
    }

    @Override
    public void getSummary() {
        connection.send(new GetSummaryRequest());
    }

    @Override
    public void getNotifications() {
        GetNotificationsRequest request = new GetNotificationsRequest();
        connection.send(request);
    }

    @Override
    public void sendSetAddressReq(Address address, int type) {
        SetAddressRequest request = new SetAddressRequest();
        request.street = address.street;
        request.houseNumber = address.houseNumber;
        request.city = address.city;
        request.latitude = address.latitude;
        request.longitude = address.longitude;
        request.type = type;
        connection.send(request);
    }

    @Override
    public void getAreasInfo() {
        connection.send(new GetAreasInfoRequest());
    }

    @Override
    public void getWorkTime() {
        GetWorkTimeRequest request = new GetWorkTimeRequest();
        connection.send(request);
    }

    @Override
    public void sendCancelOrderReq(int reasonId) {
        String message = "sendCancelOrderReq reasonId = " + reasonId;
        TerminalData data = TerminalData.INSTANCE;
        OrderType order = data.getCurrentOrder();
        if (order != null) {
            data.setLastOrderId(order.orderId);
        }
        CancelOrderRequest request = new CancelOrderRequest();
        request.reasonId = reasonId;
        connection.send(request);
    }

    @Override
    public void sendCancelOrderByCustomerReq() {
        TerminalData data = TerminalData.INSTANCE;
        OrderType order = data.getCurrentOrder();
        if (order != null) {
            data.setLastOrderId(order.orderId);
        }
        CancelOrderRequest request = new CancelOrderRequest();
        request.byCustomer = true;
        connection.send(request);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService("notification");
        startBackgroundThread();
        registerServiceReceiver("com.quanenor.terminal.CONNECTION_STATE_CHANGED");
        registerServiceReceiver("com.quanenor.terminal.INITIALIZATION_COMPLETED");
        registerServiceReceiver("com.quanenor.terminal.TERMINAL_STATE_CHANGED");
        registerServiceReceiver("com.quanenor.terminal.NEW_ORDER_RECEIVED");
        registerServiceReceiver("com.quanenor.terminal.NEW_ORDER_RESERVATION_RECEIVED");
        registerServiceReceiver("com.quanenor.terminal.NEW_ORDER_TERM_RESERVATION_RECEIVED");
        registerServiceReceiver("com.quanenor.terminal.CANCEL_ORDER_REPLY_RECEIVED");
        registerServiceReceiver("com.quanenor.terminal.GPS_FORCE_CLOSE_APPLICATION");
        registerServiceReceiver("com.quanenor.terminal.GPS_ALLOW_MOCK_LOCATION");
        registerServiceReceiver("com.quanenor.terminal.SHOW_MESSAGE_BOX");
        registerServiceReceiver("com.quanenor.terminal.NEW_ORDERS_ON_STOCK");
        registerServiceReceiver("com.quanenor.terminal.DOWNLOAD_NEXT_AREA_CONTOUR");
        registerServiceReceiver("com.quanenor.terminal.PICTURE_TAKEN");
        registerServiceReceiver("com.quanenor.terminal.CLOSE_APPLICATION_IF_ALLOWED");
        registerServiceReceiver("com.quanenor.terminal.WHEN_END_RECEIVED");
        registerServiceReceiver("com.quanenor.terminal.STILL_AT_WORK_RECEIVED");
        registerServiceReceiver("com.quanenor.terminal.ORDER_DATA_MODIFIED");
        registerServiceReceiver("com.quanenor.terminal.WHEN_PICKUP_RECEIVED");
        registerServiceReceiver("com.quanenor.terminal.ORDER_DATA_MODIFIED_STOP_SOUND");
        registerServiceReceiver("com.quanenor.terminal.SEND_SMS_PERMISSION_FORCE_CLOSE_APPLICATION");
        registerServiceReceiver("com.quanenor.terminal.CONFIRM_CODE_RECEIVED");
        registerServiceReceiver("com.quanenor.terminal.SHOW_SET_ORDER_PRICE");
        running = true;
        serviceMonitor.start();
        trackingManager.start();
        statusUpdater.start();
        TextToSpeechManager.getInstance().initialize();
    }

    private void registerServiceReceiver(String action) {
        // RECEIVER_NOT_EXPORTED limits these receivers to broadcasts sent from inside this
        // application.
        ContextCompat.registerReceiver(this, receiver, new IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // running is cleared first so broadcasts arriving during teardown are ignored.
        // disconnect() also runs before the receiver is unregistered.
        running = false;
        disconnect();
        unregisterReceiver(receiver);
        stopBackgroundThread();
        serviceMonitor.stop();
        trackingManager.stop();
        statusUpdater.stop();
        TextToSpeechManager.getInstance().shutdown();
        AudioPlayer.getInstance().release();
        AudioQueue.getInstance().release();
        TerminalData.INSTANCE.clear();
        // Notification id 1 must match the id used by startForeground and the state notifications.
        stopForeground(true);
        notificationManager.cancel(1);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command posts the foreground notification again in the Connecting state,
        // whatever the actual connection state is.
        startForeground(1, createNotification(ConnectionState.Connecting));
        return 1;
    }

    @Override
    public void getQueue() {
        GetQueueRequest request = new GetQueueRequest();
        connection.send(request);
    }

    @Override
    public void sendSetCarMileageReq(int carMileageKm, OrderIDType orderId, int action) {
        String message = "sendSetCarMileageReq carMileageKm = " + carMileageKm + " action = " + action;
        SetCarMileageRequest request = new SetCarMileageRequest();
        request.carMileageKm = carMileageKm;
        request.action = action;
        request.orderId = orderId;
        connection.send(request);
    }

    @Override
    public void sendSetRatingReq(int targetId, int rating) {
        SetRatingRequest request = new SetRatingRequest();
        request.targetId = targetId;
        request.rating = rating;
        connection.send(request);
    }

    @Override
    public void sendCancelOrderNoShowReq() {
        TerminalData data = TerminalData.INSTANCE;
        OrderType order = data.getCurrentOrder();
        if (order != null) {
            data.setLastOrderId(order.orderId);
        }
        CancelOrderRequest request = new CancelOrderRequest();
        request.noShow = true;
        connection.send(request);
    }

    @Override
    public void calculateRoute(OrderAddressType from, OrderAddressType to, int type) {
        CalculateRouteRequest request = new CalculateRouteRequest();
        request.from = from;
        request.to = to;
        request.type = type;
        connection.send(request);
    }

    @Override
    public void sendSetDriverReq(int driver) {
        String message = "sendSetDriverReq driver = " + driver;
        SetDriverRequest request = new SetDriverRequest();
        request.driver = driver;
        connection.send(request);
    }

    @Override
    public void sendSetDestinationAreaID(int areaId) {
        String message = "sendSetDestinationAreaID areaId = " + areaId;
        SetDestinationAreaRequest request = new SetDestinationAreaRequest();
        request.areaId = areaId;
        connection.send(request);
    }

    @Override
    public void sendAudioIn(String audioId, int channel, int taxiId) {
        String message = "sendAudioIn audioId = " + audioId + " channel = " + channel + " taxiId = " + taxiId;
        AudioInMessage audioIn = new AudioInMessage();
        audioIn.audioId = audioId;
        audioIn.channel = channel;
        audioIn.taxiId = taxiId;
        connection.send(audioIn);
    }

    @Override
    public void sendOrderArrivedReq(OrderIDType orderId) {
        OrderArrivedRequest request = new OrderArrivedRequest();
        request.orderId = orderId;
        connection.send(request);
    }

    @Override
    public void getTaxiList() {
        GetTaxiListRequest request = new GetTaxiListRequest();
        connection.send(request);
    }

    @Override
    public void sendSetOrderFromStreetReq(int areaId, String address, boolean isPickupAddress, double latitude, double longitude, int zoneId) {
        String message = "sendSetOrderFromStreetReq isPickupAddress=" + isPickupAddress;
        SetOrderFromStreetRequest request = new SetOrderFromStreetRequest();
        request.areaId = areaId;
        request.address = address;
        request.pickupAddress = isPickupAddress;
        request.latitude = latitude;
        request.longitude = longitude;
        request.zoneId = zoneId;
        connection.send(request);
    }

    @Override
    public void takeOrderFromStock(OrderIDType orderId) {
        String message = "takeOrderFromStock orderId = " + orderId.value;
        TakeOrderFromStockRequest request = new TakeOrderFromStockRequest();
        request.orderId = orderId;
        connection.send(request);
    }

    @Override
    public void sendAskForConfirmPriceReq(ConfirmPriceType price) {
        String message = "sendAskForConfirmPriceReq price = " + price.price;
        AskForConfirmPriceRequest request = new AskForConfirmPriceRequest();
        request.price = price;
        connection.send(request);
    }

    @Override
    public void sendAddViaReq(OrderIDType orderId, ViaType via) {
        AddViaRequest request = new AddViaRequest();
        request.orderId = orderId;
        request.via = via;
        connection.send(request);
    }

    @Override
    public void sendSetPhoneNumberReq(String phoneNumber) {
        SetPhoneNumberRequest request = new SetPhoneNumberRequest();
        request.phoneNumber = phoneNumber;
        connection.send(request);
    }

    @Override
    public void sendCancelReservedOrderReq(int reasonId, OrderIDType orderId) {
        String message = "sendCancelReservedOrderReq reasonId = " + reasonId;
        CancelReservedOrderRequest request = new CancelReservedOrderRequest();
        request.orderId = orderId;
        request.reasonId = reasonId;
        connection.send(request);
    }

    @Override
    public void getOrderInfo(OrderIDType orderId) {
        String message = "getOrderInfo orderId=" + orderId.value;
        GetOrderInfoRequest request = new GetOrderInfoRequest();
        request.orderId = orderId;
        connection.send(request);
    }

    @Override
    public void sendCloseReservedOrderReq(int orderState, OrderIDType orderId) {
        String message = "sendCloseReservedOrderReq orderState = " + orderState;
        CloseReservedOrderRequest request = new CloseReservedOrderRequest();
        request.orderId = orderId;
        request.orderState = orderState;
        connection.send(request);
    }

    @Override
    public void sendAddViaPassengerReq(OrderIDType orderId, ViaPassengerType viaPassenger) {
        AddViaPassengerRequest request = new AddViaPassengerRequest();
        request.orderId = orderId;
        request.viaPassenger = viaPassenger;
        connection.send(request);
    }

    /**
     * In-process clients get the ConnectionServiceApi view of this service from onBind.
     */
    public class LocalBinder extends Binder {
        public ConnectionServiceApi getService() {
            return ConnectionService.this;
        }
    }

    private class ServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = "onReceive " + intent.getAction();
            if (!ConnectionService.this.running) {
                return;
            }
            // The service ignores every broadcast once running is false, so nothing restarts
            // timers or alarms during or after onDestroy.
            if (intent.getAction().equals("com.quanenor.terminal.CONNECTION_STATE_CHANGED")) {
                ConnectionState state = ConnectionState.valueOf(intent.getExtras().getString("state"));
                ConnectionState connected = ConnectionState.Connected;
                // Initialization is requested before the stored terminal state is restored, so
                // both go out in that order on every fresh Connected state, including reconnects.
                if (state == connected) {
                    ConnectionService.this.requestInitialization();
                    ConnectionService.this.restoreTerminalState();
                    ConnectionService.this.heartbeat.start();
                    ConnectionService.this.startPositionTimer();
                    ConnectionService.this.connectionWatchdog.start();
                    ConnectionService.this.statusUpdater.onConnected();
                    ConnectionService.this.pingScheduler.start();
                    ConnectionService.this.serviceMonitor.onConnected();
                } else {
                    ConnectionService.this.stopPositionTimer();
                }
                ConnectionState connecting = ConnectionState.Connecting;
                // Repeated connecting/reconnect states update the notification only once
                if (state != connecting && state != ConnectionState.Reconnect) {
                    ConnectionService.this.notificationManager.notify(1, ConnectionService.this.createNotification(state));
                } else if (ConnectionService.this.notificationState != connecting && ConnectionService.this.notificationState != ConnectionState.Reconnect) {
                    ConnectionService.this.notificationManager.notify(1, ConnectionService.this.createNotification(state));
                }
                // Only attempts started by connect() drive the connecting indicator and timeout.
                // connect() sets the flag, and only a Connected state clears it, so after a
                // Disconnected state a later Connecting arms the timeout again.
                if (ConnectionService.this.connectRequested) {
                    // The null check keeps repeated Connecting states from restarting the 30 s
                    // window. The window is counted from the first one.
                    if (state == connecting && ConnectionService.this.connectTimeoutTimer == null) {
                        ConnectionService.this.startConnectTimeoutTimer();
                        new BroadcastSender(ConnectionService.this.getBaseContext()).sendConnectingState(true, true);
                    }
                    if (state == connected) {
                        ConnectionService.this.stopConnectTimeoutTimer();
                        ConnectionService.this.connectRequested = false;
                        new BroadcastSender(ConnectionService.this.getBaseContext()).sendConnectingState(false, true);
                    }
                    // Disconnected hides the connecting indicator but leaves the timeout timer as
                    // it is.
                    if (state == ConnectionState.Disconnected) {
                        new BroadcastSender(ConnectionService.this.getBaseContext()).sendConnectingState(false, true);
                    }
                }
            } else if (intent.getAction().equals("com.quanenor.terminal.INITIALIZATION_COMPLETED")) {
                // Device reporting runs on its own thread because onReceive runs on the main
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DeviceReporter.reportDeviceInfo(ConnectionService.this.getApplicationContext());
                        DeviceReporter.reportInstalledApps(ConnectionService.this.getApplicationContext());
                    }
                }).start();
                // Flags the driver when mock locations are enabled or the hook framework reports
                // "xposed", unless the configuration allows mock locations.
                if ((MyApplication.getInstance().isMockLocationEnabled() || MyApplication.getInstance().getHookFramework().compareTo("xposed") == 0)
                        && !AppConfig.isMockLocationAllowed()) {
                    TerminalData.INSTANCE.setMockLocationDetected(true);
                    new BroadcastSender(ConnectionService.this.getBaseContext()).sendMockLocationDetected();
                }
                ConnectionService.this.getAreasInfo();
                long timestamp = context.getSharedPreferences("SharedPreferences_AreaContours", 0).getLong("timestamp", 0L);
                TerminalData data = TerminalData.INSTANCE;
                String timestampMessage = "Area contours ts = " + timestamp + " new ts = " + data.getAreaContoursTimestamp();
                // A stored timestamp of 0 means no contours were ever saved. Any difference from
                // the server's timestamp also triggers a fresh download.
                if (timestamp == 0L || data.getAreaContoursTimestamp() != timestamp) {
                    ConnectionService.this.requestAreaContour(255);
                }
                // The interval must be set before startTracking so tracking starts with the
                // configured period.
                ConnectionService.this.trackingManager.setInterval(Config.getTrackingInterval());
                ConnectionService.this.trackingManager.startTracking();
            } else if (intent.getAction().equals("com.quanenor.terminal.TERMINAL_STATE_CHANGED")) {
                int state = intent.getExtras().getInt("state");
                int previousState = intent.getExtras().getInt("previousState");
                // The course snapshot (mileage, date, location) is taken only on entering state 4
                // from another state. A repeated state 4 does not reset it.
                if (state == 4 && previousState != 4) {
                    TerminalData data = TerminalData.INSTANCE;
                    data.setCourseStartMileage(data.getCurrentMileage());
                    data.setCourseStartDate(new Date());
                    data.setCourseStartLocation(data.getLastLocation());
                    if (!CourseRecorder.getInstance().isRecording()) {
                        CourseRecorder.getInstance().start();
                    }
                }
                // Recording survives moves between states 3 and 4. For example 4 → 3 keeps
                // recording, and 3 → 1 stops it.
                if (state != 3 && state != 4 && CourseRecorder.getInstance().isRecording()) {
                    CourseRecorder.getInstance().stop();
                }
            } else if (intent.getAction().equals("com.quanenor.terminal.NEW_ORDER_RECEIVED")) {
                ConnectionService.this.onNewOrderReceived(TerminalData.INSTANCE.getNewOrder());
            } else if (intent.getAction().equals("com.quanenor.terminal.NEW_ORDER_RESERVATION_RECEIVED")) {
                ConnectionService.this.onNewOrderReservationReceived(TerminalData.INSTANCE.getReservedOrder());
            } else if (intent.getAction().equals("com.quanenor.terminal.NEW_ORDER_TERM_RESERVATION_RECEIVED")) {
                ConnectionService.this.onNewOrderTermReservationReceived(TerminalData.INSTANCE.getTermReservedOrder());
            } else if (intent.getAction().equals("com.quanenor.terminal.NEW_ORDERS_ON_STOCK")) {
                ArrayList parcelableArrayList = intent.getExtras().getParcelableArrayList("orders");
                // A missing or empty list produces no sound or speech.
                if (parcelableArrayList != null && parcelableArrayList.size() > 0) {
                    ConnectionService.this.onNewOrdersOnStock(parcelableArrayList);
                }
            } else if (intent.getAction().equals("com.quanenor.terminal.GPS_FORCE_CLOSE_APPLICATION")) {
                ConnectionService.this.showMainActivity(context);
            } else if (intent.getAction().equals("com.quanenor.terminal.GPS_ALLOW_MOCK_LOCATION")) {
                ConnectionService.this.showMainActivity(context);
            } else if (intent.getAction().equals("com.quanenor.terminal.SHOW_MESSAGE_BOX")) {
                ConnectionService.this.showMainActivity(context);
            } else if (intent.getAction().equals("com.quanenor.terminal.DOWNLOAD_NEXT_AREA_CONTOUR")) {
                ConnectionService.this.requestAreaContour(intent.getExtras().getInt("areaId"));
            } else if (intent.getAction().equals("com.quanenor.terminal.PICTURE_TAKEN")) {
                ConnectionService.this.sendPicture(intent.getExtras().getString("fileName"),
                        intent.getExtras().getBoolean("verification"));
            } else if (intent.getAction().equals("com.quanenor.terminal.CLOSE_APPLICATION_IF_ALLOWED")) {
                ConnectionService.this.closeApplicationIfAllowed();
            } else if (intent.getAction().equals("com.quanenor.terminal.WHEN_END_RECEIVED")) {
                ConnectionService.this.onWhenEndReceived();
            } else if (intent.getAction().equals("com.quanenor.terminal.CONFIRM_CODE_RECEIVED")) {
                ConnectionService.this.onConfirmCodeReceived((ViaPassengerType) intent.getParcelableExtra("viaPassenger"),
                        intent.getExtras().getDouble("distance"), intent.getExtras().getLong("time"));
            } else if (intent.getAction().equals("com.quanenor.terminal.STILL_AT_WORK_RECEIVED")) {
                ConnectionService.this.onStillAtWorkReceived(intent.getExtras().getInt("timeout"));
            } else if (intent.getAction().equals("com.quanenor.terminal.ORDER_DATA_MODIFIED")) {
                ConnectionService.this.onOrderDataModified();
            } else if (intent.getAction().equals("com.quanenor.terminal.WHEN_PICKUP_RECEIVED")) {
                ConnectionService.this.onWhenPickupReceived();
            } else if (intent.getAction().equals("com.quanenor.terminal.SHOW_SET_ORDER_PRICE")) {
                ConnectionService.this.onShowSetOrderPrice();
            } else if (intent.getAction().equals("com.quanenor.terminal.ORDER_DATA_MODIFIED_STOP_SOUND")) {
                ConnectionService.this.stopOrderModifiedSound();
            } else if (intent.getAction().equals("com.quanenor.terminal.SEND_SMS_PERMISSION_FORCE_CLOSE_APPLICATION")) {
                ConnectionService.this.showMainActivity(context);
            }
        }
    }
}
