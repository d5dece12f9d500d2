/*
 * Every ConnectionCallbacks method builds one request message and passes it to the current
 * Connection, so all outgoing traffic goes through the single connection field. showWait creates
 * that connection from the stored preferences. The ServiceReceiver then reacts to the
 * connection-state broadcasts. On Connected it sends the initialization request, restores the
 * driver status and starts the heartbeat, position reports, watchdog, status updater and ping
 * scheduler, and disconnect stops them again. Order offers go through a shared pattern: a start
 * mark in TaxiState, an alert sound and a posted timeout that rejects the offer through
 * onOrderDetails unless the driver answers first. onCreate must run before broadcasts are acted
 * on, because the receiver ignores everything until running is set.
 */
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
import android.telephony.SmsManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.quanenor.terminal.R;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.service.heartbeat.DefaultHeartbeat;
import com.quanenor.terminal.service.heartbeat.Heartbeat;
import com.quanenor.terminal.service.tracking.TrackingManager;
import com.quanenor.terminal.types.DriverInfo;
import com.quanenor.terminal.types.MyPreferenceType;
import com.quanenor.terminal.types.OrderAddressType;
import com.quanenor.terminal.types.OrderDraft;
import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.types.OrderTypeFilter;
import com.quanenor.terminal.types.SmsMessageType;
import com.quanenor.terminal.types.TaxiRideState;
import com.quanenor.terminal.types.TextMessageType;
import com.quanenor.terminal.types.ViaPassengerType;
import com.quanenor.terminal.types.ViaType;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.DateUtils;
import com.quanenor.terminal.util.DeviceInfoReporter;
import com.quanenor.terminal.util.DeviceUtils;
import com.quanenor.terminal.util.SoundPlayer;
import com.quanenor.terminal.util.TerminalSettings;
import com.quanenor.terminal.util.geocoder.model.Address;

import app.broadcast.TerminalBroadcaster;
import app.connection.Connection;
import app.connection.ConnectionConfig;
import app.connection.ConnectionState;
import app.connection.MessageHandler;
import app.connection.NullConnection;
import app.media.AudioController;
import app.media.SpeechEngine;
import app.network.message.AmountRequest;
import app.network.message.DestinationAreaRequest;
import app.network.message.AuthRequest;
import app.network.message.BareRequest;
import app.network.message.BoolRequest;
import app.network.message.ByteRequest;
import app.network.message.CancelOrderRequest;
import app.network.message.ClientStatusRequest;
import app.network.message.CodeRequest;
import app.network.message.CountRequest;
import app.network.message.DateRangeMessage;
import app.network.message.DateRangeRequest;
import app.network.message.DeviceStatusRequest;
import app.network.message.DistanceRequest;
import app.network.message.DriverInfoRequest;
import app.network.message.DriverRequest;
import app.network.message.DriverStatusRequest;
import app.network.message.EmptyPayloadMessage;
import app.network.message.EmptyQueryMessage;
import app.network.message.EmptyRequest;
import app.network.message.LogoutRequest;
import app.network.message.InitializationRequest;
import app.network.message.EmptyResponseMessage;
import app.network.message.FlagMessage;
import app.network.message.HeartbeatRequest;
import app.network.message.TermOrdersRequest;
import app.network.message.IdCodeMessage;
import app.network.message.IntMessage;
import app.network.message.IntPairRequest;
import app.network.message.IntRequest;
import app.network.message.KeepAliveRequest;
import app.network.message.LimitRequest;
import app.network.message.DestinationAddressRequest;
import app.network.message.OrderFromStreetRequest;
import app.network.message.MessageListRequest;
import app.network.message.MessageRequest;
import app.network.message.ModeRequest;
import app.network.message.ShiftsRequest;
import app.network.message.OrderAddressRequest;
import app.network.message.OrderCountMessage;
import app.network.message.OrderCountRequest;
import app.network.message.OrderDetailsRequest;
import app.network.message.OrderIdMessage;
import app.network.message.OrderIdRequest;
import app.network.message.OrderPassengerCancelRequest;
import app.network.message.OrderPassengerRequest;
import app.network.message.OrderQuantityRequest;
import app.network.message.OrderRequest;
import app.network.message.DiscountKeyRequest;
import app.network.message.OrderSequenceRequest;
import app.network.message.OrderStatusRequest;
import app.network.message.OrderTaxiRequest;
import app.network.message.OrderTimeMessage;
import app.network.message.OrderUpdateMessage;
import app.network.message.OrderViaRequest;
import app.network.message.PeriodRequest;
import app.network.message.PingMessage;
import app.network.message.PlainAck;
import app.network.message.PollRequest;
import app.network.message.PreferenceSetMessage;
import app.network.message.RefreshRequest;
import app.network.message.CloseApplicationRequest;
import app.network.message.ReorderRequest;
import app.network.message.ResetRequest;
import app.network.message.SetStatusRequest;
import app.network.message.SettingsRequest;
import app.network.message.SimpleReply;
import app.network.message.SimpleRequest;
import app.network.message.SingleIntMessage;
import app.network.message.SmsRequest;
import app.network.message.StatusFlagsMessage;
import app.network.message.BalanceRequest;
import app.network.message.StopRequest;
import app.network.message.TextRequest;
import app.network.message.TimedFlagRequest;
import app.network.message.TimestampRequest;
import app.network.message.ToggleRequest;
import app.network.message.ValueRequest;
import app.session.TaxiState;
import app.speech.queue.QueueTask;
import app.speech.queue.Utterance;
import app.task.ActionQueue;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Foreground service that owns the single server connection, turns connection and order broadcasts
 * into alarms, prompts and notifications, and forwards every request in ConnectionCallbacks to
 * the current Connection. The Handlers are created with the service, which Android creates on the
 * main thread, so every posted timeout runs on the main thread. The Timers run on their own
 * threads.
 */
public class ConnectionService extends Service implements ConnectionCallbacks {
    /**
     * Looked up in onCreate before anything else runs. createNotificationChannel and the
     * receiver's notification updates use it, always with notification id 1, the same id
     * startForeground and onDestroy use.
     */
    private NotificationManager notificationManager;
    /**
     * onBind returns this same binder to every client, so all bound clients reach one service
     * instance.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Non-null only between startBackgroundThread in onCreate and stopBackgroundThread in
     * onDestroy.
     */
    private HandlerThread backgroundThread = null;
    /**
     * One receiver object is registered once per action in onCreate, and a single
     * unregisterReceiver in onDestroy removes all of those registrations.
     */
    private final ServiceReceiver receiver = new ServiceReceiver();
    /**
     * Started in onCreate, told onConnected and onDisconnected by the receiver and disconnect, and
     * stopped in onDestroy.
     */
    private final ServiceMonitor serviceMonitor = new ServiceMonitor(this);
    /**
     * Started in onCreate, but location tracking only begins after INITIALIZATION_COMPLETED sets
     * its interval. disconnect cancels updates and clears its queue.
     */
    private final TrackingManager trackingManager = new TrackingManager(this);
    /**
     * Runs only while connected: started on the Connected broadcast and stopped in disconnect.
     */
    private final ConnectionWatchdog connectionWatchdog = new ConnectionWatchdog();
    /**
     * Started in onCreate and stopped in onDestroy, with onConnected and onDisconnected calls in
     * between.
     */
    private final StatusUpdater statusUpdater = new StatusUpdater(this);
    /**
     * Started on the Connected broadcast and stopped in disconnect.
     */
    private final PingScheduler pingScheduler = new PingScheduler(this);
    /**
     * Started on the Connected broadcast and stopped first in disconnect, before the socket
     * closes.
     */
    private final Heartbeat heartbeat = new DefaultHeartbeat(this);
    /**
     * Non-null while position reports are scheduled. Each start creates a new Timer, because a
     * cancelled Timer cannot schedule again.
     */
    private Timer positionTimer = null;
    /**
     * Set by showWait just before connect(). It is cleared by the Connected broadcast or by
     * stopReconnecting. While it is set, connection-state broadcasts drive the connecting
     * indicator and the 30 s timeout.
     */
    private boolean connectRequested = false;
    /**
     * The receiver checks it for null, so repeated Connecting broadcasts arm only one timeout.
     */
    private Timer connectTimeoutTimer = null;
    /**
     * The last state passed to createNotification. The receiver compares against it so a run of
     * Connecting or Reconnect states posts only one notification.
     */
    private ConnectionState notificationState = ConnectionState.Disconnected;
    /**
     * Each kind of offer has its own Handler and Runnable field. Cancelling one kind then removes
     * only that kind's timeout, and the field keeps the posted Runnable so removeCallbacks can
     * find it.
     */
    private final Handler newOrderHandler = new Handler();
    private Runnable newOrderTimeout = null;
    private final Handler reservationHandler = new Handler();
    private Runnable reservationTimeout = null;
    private final Handler termReservationHandler = new Handler();
    private Runnable termReservationTimeout = null;
    private final Handler orderModifiedHandler = new Handler();
    private Runnable orderModifiedTimeout = null;
    /**
     * True from the end of onCreate until the start of onDestroy. While false, onReceive returns
     * at once.
     */
    private boolean running = false;
    /**
     * Shared sender for the UI broadcasts. A few receiver branches build their own
     * TerminalBroadcaster on the base context instead.
     */
    private final TerminalBroadcaster broadcaster = new TerminalBroadcaster(this);
    /**
     * Starts as a NullConnection so requests made before connect() have an object to go to.
     * connect() replaces it with a new TCP or WebSocket connection on each attempt.
     */
    private Connection connection = new NullConnection();

    /**
     * Raises the price dialog only when the configuration asks for a price at order end and either
     * price is still zero. For example, a taximeter price of 12.5 with an order price of 0.0 shows
     * the dialog, while 12.5 and 20.0 do not.
     */
    private void onShowSetOrderPrice() {
        showMainActivity(this);
        TaxiState data = TaxiState.instance;
        if (TerminalSettings.isPriceAskedOnOrderFinished() && (data.getTaximeter().price == 0.0 || data.getPrice() == 0.0)) {
            // The flag is set before the broadcast, so the UI already finds the request in
            // TaxiState when it handles the dialog broadcast.
            data.setSetPriceRequested(true);
            broadcaster.notifyShowSetOrderPriceDialog();
        }
    }

    /**
     * The server's timeout value is stored in TaxiState as the priority level before the
     * broadcast, so the dialog can read it from there.
     */
    private void onStillAtWorkReceived(int timeout) {
        showMainActivity(this);
        TaxiState data = TaxiState.instance;
        data.setAlertPending(true);
        data.setPriorityLevel(timeout);
        broadcaster.notifyShowStillAtWorkDialog();
    }

    private void onWhenEndReceived() {
        showMainActivity(this);
        // The state change comes before the broadcast so the dialog sees it when it opens.
        TaxiState.instance.setCarVisible(true);
        broadcaster.notifyShowWhenEndDialog();
    }

    private void onWhenPickupReceived() {
        showMainActivity(this);
        // The state change comes before the broadcast so the dialog sees it when it opens.
        TaxiState.instance.setNavigating(true);
        broadcaster.notifyShowWhenPickupDialog();
    }

    /**
     * Brings the main activity forward only when the app is not already in the foreground, so a
     * visible screen is not restarted. The context argument only builds the ComponentName, and the
     * start always comes from this service.
     */
    private void showMainActivity(Context context) {
        if (!TaxiState.instance.isInForeground()) {
            Intent intent = new Intent("intent.my.action");
            intent.setComponent(new ComponentName(context, "com.quanenor.terminal.activity.MainActivity"));
            // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP
            intent.setFlags(335544320);
            startActivity(intent);
        }
    }

    /**
     * The periodic report: position, speed, GPS fix, order price and distance, taximeter state
     * and device status.
     */
    private void sendPositionReport() {
        // Runs on the position Timer's thread every 5 s while connected. Every field gets a value,
        // so a report without a location still goes out with zeros and enabledE false.
        SettingsRequest report = new SettingsRequest();
        TaxiState data = TaxiState.instance;
        Location location = data.getLocation();
        if (location != null) {
            report.rateA = location.getLatitude();
            report.rateB = location.getLongitude();
            // getSpeed is in metres per second. For example, 4.2 m/s becomes 15.12 km/h, and the
            // int cast below truncates that to 15.
            double speed = location.getSpeed();
            Double.isNaN(speed);
            // m/s to km/h
            report.slotIndex = (int) (speed * 3.6);
            // Horizontal accuracy in metres, truncated to an int.
            report.limit = (int) location.getAccuracy();
        } else {
            // Without a location, the position, speed and accuracy are all sent as zero. Receivers
            // can tell this from a real fix by enabledE.
            report.rateA = 0.0;
            report.rateB = 0.0;
            report.slotIndex = 0;
            report.limit = 0;
        }
        TaxiRideState taximeter = data.getTaximeter();
        // A cancelled state is sent as 1, anything else as 0.
        report.slotCount = data.isCancelled() ? 1 : 0;
        report.weightA = data.getPrice();
        report.weightB = data.getDistanceMeters();
        report.weightC = taximeter.distanceKm;
        report.mode = taximeter.tariffZone;
        report.enabledA = taximeter.isRunning;
        report.enabledB = taximeter.isPaused;
        report.enabledC = data.isGpsEnabled();
        report.enabledD = data.isMockLocationDetected();
        report.enabledE = location != null;
        // The network type goes out as a decimal string, not as a number field.
        report.label = Integer.toString(data.getNetworkType());
        // The accumulated distance is truncated to an int. For example, 1234.9 is sent as 1234.
        report.code = (int) data.getSumDistance();
        report.level = DeviceUtils.getBatteryLevel();
        connection.send(report);
    }

    /**
     * The task runs on the Timer's own thread 30 s after the first Connecting state of a requested
     * attempt. If the link is up by then, it is closed. Either way the timer is cancelled and
     * cleared, so the next attempt can arm a new one.
     */
    private void startConnectTimeoutTimer() {
        (connectTimeoutTimer = new Timer()).schedule(new TimerTask() {
            @Override
            public void run() {
                ConnectionService.this.closeConnection();
                ConnectionService.this.stopConnectTimeoutTimer();
            }
        }, 30000L);
    }

    /**
     * Timer.schedule with a period is fixed-delay. The first report goes out 5 s after Connected
     * and each later one 5 s after the previous run, so a slow send pushes the rest back rather
     * than bunching them.
     */
    private void startPositionTimer() {
        (positionTimer = new Timer()).schedule(new TimerTask() {
            @Override
            public void run() {
                ConnectionService.this.sendPositionReport();
            }
        }, 5000L, 5000L);
    }

    /**
     * Cancels and clears the timer so the null check in the receiver lets a later attempt create a
     * fresh one.
     */
    private void stopConnectTimeoutTimer() {
        Timer connectTimeoutTimer = this.connectTimeoutTimer;
        if (connectTimeoutTimer != null) {
            connectTimeoutTimer.cancel();
            this.connectTimeoutTimer = null;
        }
    }

    /**
     * Clearing the field matters because startPositionTimer always creates a new Timer and a
     * cancelled Timer cannot be reused. Calling this when nothing is scheduled does nothing.
     */
    private void stopPositionTimer() {
        Timer positionTimer = this.positionTimer;
        if (positionTimer != null) {
            positionTimer.cancel();
            this.positionTimer = null;
        }
    }

    /**
     * Reached from the CLOSE_APPLICATION_IF_ALLOWED broadcast.
     */
    private void closeApplicationIfAllowed() {
        // Only a connected server can answer; otherwise (e.g. after a fatal check) the app closes.
        if (DeviceUtils.isNetworkAvailable() && connection.isConnected()) {
            CloseApplicationRequest request = new CloseApplicationRequest();
            connection.send(request);
        } else {
            broadcaster.notifyCloseApplication(true, "", false);
        }
    }

    /**
     * Starts a named HandlerThread with its own Looper. stopBackgroundThread quits it in
     * onDestroy.
     */
    private void startBackgroundThread() {
        (backgroundThread = new HandlerThread("ConnectionServiceBackgroundThread", 10)).start();
        new Handler(backgroundThread.getLooper());
    }

    /**
     * Builds the persistent notification for a state and remembers that state in
     * notificationState. Connected and Disconnected get their own texts, and every other state,
     * such as Connecting or Reconnect, gets the connecting text and icon. Tapping the notification
     * opens the main activity.
     */
    private Notification createNotification(ConnectionState state) {
        Intent intent = new Intent("intent.my.action");
        intent.setComponent(new ComponentName(this, "com.quanenor.terminal.activity.MainActivity"));
        // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP
        intent.setFlags(335544320);
        // API 31+ requires the mutability flag; nothing fills in this intent.
        PendingIntent activity = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // Notification channels exist only from API 26. Older versions get an empty channel id,
        // and NotificationCompat ignores the channel there.
        String channelId = Build.VERSION.SDK_INT >= 26 ? createNotificationChannel() : "";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setContentTitle(getString(R.string.quanenor_terminal));
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setContentIntent(activity);
        builder.setPriority(2);
        // The cast requires ic_notification_large to be a bitmap resource. Any other drawable type
        // would throw ClassCastException here.
        builder.setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.ic_notification_large)).getBitmap());
        if (state == ConnectionState.Connected) {
            builder.setTicker(getString(R.string.terminal_connected));
            builder.setContentText(getString(R.string.connected));
            builder.setSmallIcon(R.drawable.ic_notification_connected);
        } else if (state == ConnectionState.Disconnected) {
            builder.setTicker(getString(R.string.terminal_disconnected));
            builder.setContentText(getString(R.string.disconnected));
            builder.setSmallIcon(R.drawable.ic_notification_connecting);
        } else {
            builder.setTicker(getString(R.string.terminal_connecting));
            builder.setContentText(getString(R.string.connecting_dots));
            builder.setSmallIcon(R.drawable.ic_notification_connecting);
        }
        Notification notification = builder.build();
        // FLAG_FOREGROUND_SERVICE
        notification.flags |= 0x40;
        // Recorded on every build, including the startForeground path, so the receiver's duplicate
        // check sees the state actually on screen.
        this.notificationState = state;
        return notification;
    }

    /**
     * Removes the older channel id and creates the no_sounds one, then returns the id the builder
     * should use. An exception from the delete is swallowed so the create still runs. A null
     * manager yields an empty id.
     */
    private String createNotificationChannel() {
        String name = getString(R.string.notification_channel_name);
        NotificationChannel channel = new NotificationChannel("connection_service_quanenor_terminal_no_sounds", name, 2);
        NotificationManager manager = notificationManager;
        if (manager != null) {
            try {
                manager.deleteNotificationChannel("connection_service_quanenor_terminal");
            } catch (Exception exception) {
                exception.getMessage();
            }
            // Creating a channel whose id already exists does not replace its existing settings,
            // so repeated calls from each createNotification are harmless.
            notificationManager.createNotificationChannel(channel);
            return "connection_service_quanenor_terminal_no_sounds";
        }
        return "";
    }

    /**
     * quit stops the looper and drops messages still queued on it. The field is cleared so a later
     * start creates a new thread.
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
     * Disconnects only a live connection, so the timeout task, stopReconnecting and disconnect can
     * all call this without checking first.
     */
    private void closeConnection() {
        if (connection.isConnected()) {
            connection.disconnect();
        }
    }

    /**
     * Ends a plain new-order offer. It removes the pending auto-reject and stops the alert sound.
     * If the offer's start mark in TaxiState is non-zero, it zeroes the mark and broadcasts again
     * so the dialog can see the offer is over. A second call finds the mark already zero and sends
     * nothing.
     */
    private void cancelNewOrderTimeout() {
        Runnable newOrderTimeout = this.newOrderTimeout;
        if (newOrderTimeout != null) {
            newOrderHandler.removeCallbacks(newOrderTimeout);
            this.newOrderTimeout = null;
        }
        SoundPlayer.instance.stopNewOrderAlert(this);
        TaxiState data = TaxiState.instance;
        if (data.getLastSyncTime() != 0L) {
            data.setLastSyncTimeValue(0L);
            broadcaster.notifyShowNewOrderReceivedDialog();
        }
    }

    private void cancelReservationTimeout() {
        Runnable reservationTimeout = this.reservationTimeout;
        if (reservationTimeout != null) {
            reservationHandler.removeCallbacks(reservationTimeout);
            this.reservationTimeout = null;
        }
        // The same alert sound is used by all three kinds of offer.
        SoundPlayer.instance.stopNewOrderAlert(this);
        TaxiState data = TaxiState.instance;
        // lastUpdateMs is the start mark onNewOrderReservationReceived sets. Non-zero means the
        // reservation dialog is still open.
        if (data.getLastUpdateMs() != 0L) {
            data.setLastUpdateMs(0L);
            broadcaster.notifyShowNewOrderReservationReceivedDialog();
        }
    }

    private void cancelTermReservationTimeout() {
        Runnable termReservationTimeout = this.termReservationTimeout;
        if (termReservationTimeout != null) {
            termReservationHandler.removeCallbacks(termReservationTimeout);
            this.termReservationTimeout = null;
        }
        SoundPlayer.instance.stopNewOrderAlert(this);
        TaxiState data = TaxiState.instance;
        // lastPing is the start mark onNewOrderTermReservationReceived sets. Non-zero means the
        // term-reservation dialog is still open.
        if (data.getLastPing() != 0L) {
            data.setLastPing(0L);
            broadcaster.notifyShowNewOrderTermReservationReceivedDialog();
        }
    }

    /**
     * Requests the contour of one area. It is called with 255 after initialization, the same value
     * getAreasInfo sends, and again for the areaId of each DOWNLOAD_NEXT_AREA_CONTOUR broadcast.
     */
    private void requestAreaContour(int areaId) {
        String message = "getAreaContour areaId=" + areaId;
        ByteRequest request = new ByteRequest();
        request.areaId = areaId;
        connection.send(request);
    }

    /**
     * Sent first after each Connected state, before the terminal status is restored.
     */
    private void requestInitialization() {
        connection.send(new InitializationRequest());
    }

    /**
     * Re-sends the status kept in TaxiState after a reconnect. A stored 0 is sent as 1, and any
     * other value unchanged. For example, 0 sends 1 and 3 sends 3.
     */
    private void restoreTerminalState() {
        int state = TaxiState.instance.getTaxiStatus();
        setTerminalState(state == 0 ? 1 : state);
    }

    /**
     * Used as the auto-stop Runnable of onOrderDataModified. It stops only the sound and leaves
     * the orderModifiedTimeout field as it is.
     */
    private void stopOrderModifiedAlarm() {
        SoundPlayer.instance.stopOrderDataModifiedAlert(this);
    }

    /**
     * The passenger, distance and time from the broadcast are passed on unchanged to the dialog
     * broadcast.
     */
    private void onConfirmCodeReceived(ViaPassengerType viaPassenger, double distance, long time) {
        showMainActivity(this);
        broadcaster.notifyShowConfirmCodeDialog(viaPassenger, distance, time);
    }

    /**
     * Announces stock orders only while no activity is visible and the stock notification setting
     * is on. Speech is used when the engine can speak, the voice preference is on and the
     * configuration string is "true". If any of those is false, one notification sound plays
     * instead.
     */
    private void onNewOrdersOnStock(ArrayList<OrderType> orders) {
        if (!MyApplication.isActivityVisible()) {
            // A missing key counts as "true". Any other stored text turns the speech off.
            boolean showInNotificationBar = getSharedPreferences("SharedPreferences_ConfigurationBundle", 0)
                    .getString("ShowOrderOnStockInNotificationBar", "true").equals("true");
            if (TerminalSettings.isOrderOnStockNotificationShown()) {
                boolean voiceNotifications = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getBoolean("pref_key_voice_notifications_new_order_on_stock", false);
                if (SpeechEngine.getInstance().isSpeakable() && voiceNotifications && showInNotificationBar) {
                    // One queue task holds the whole announcement so it plays as one unit. For two
                    // orders it holds six entries: the heading, a text-less entry, then each
                    // order's speech followed by a text-less entry.
                    QueueTask sequence = new QueueTask(System.currentTimeMillis());
                    sequence.enqueue(new Utterance(1, getString(R.string.new_orders_on_stock_speak)));
                    sequence.enqueue(new Utterance(2, null, 500));
                    for (OrderType order : orders) {
                        sequence.enqueue(new Utterance(1, order.getOnStockSpeech(getApplicationContext())));
                        sequence.enqueue(new Utterance(2, null, 500));
                    }
                    ActionQueue.getInstance().enqueue(sequence);
                } else {
                    SoundPlayer.playNotification(this, SoundPlayer.NotificationEvent.NEW_ORDER_ON_STOCK);
                }
            }
        }
    }

    /**
     * A null pending order returns before any sound, start mark or timeout is set. Steps run in
     * this order: alert, start mark, dialog broadcast, auto-reject timeout, then the activity.
     */
    private void onNewOrderReceived(OrderType order) {
        if (order == null) {
            return;
        }
        // If the driver does not answer in time, the offer is rejected with timeout=true. For
        // example, a dialog timeout of 15 s posts this after 15000 ms. onOrderDetails then
        // cancels this same timeout.
        if (newOrderTimeout != null) newOrderHandler.removeCallbacks(newOrderTimeout);
        // The Runnable captures this order, so it rejects this offer's id even if TaxiState holds
        // a different pending order by the time it fires.
        newOrderTimeout = new Runnable() {
            @Override
            public void run() {
                ConnectionService.this.onOrderDetails(false, true, 0, false, false, order.orderId, null);
                MyApplication.getInstance().showToast(R.string.order_was_automatically_rejected);
            }
        };
        SoundPlayer.instance.startNewOrderAlert(this);
        // A non-zero uptime marks the dialog as open. cancelNewOrderTimeout zeroes it when the
        // offer ends.
        TaxiState.instance.setLastSyncTimeValue(DateUtils.uptimeSeconds());
        broadcaster.notifyShowNewOrderReceivedDialog();
        newOrderHandler.postDelayed(newOrderTimeout, AppPreferences.getNewOrderDialogTimeout() * 1000);
        showMainActivity(this);
    }

    /**
     * Same flow as onNewOrderReceived, but its timeout calls onOrderDetails with reserved=true.
     * That clears the second order and cancels this reservation's own timeout.
     */
    private void onNewOrderReservationReceived(OrderType order) {
        if (reservationTimeout != null) reservationHandler.removeCallbacks(reservationTimeout);
        reservationTimeout = new Runnable() {
            @Override
            public void run() {
                ConnectionService.this.onOrderDetails(false, true, 0, true, false, order.orderId, null);
                MyApplication.getInstance().showToast(R.string.reserved_order_was_automatically_rejected);
            }
        };
        SoundPlayer.instance.startNewOrderAlert(this);
        // The reservation's start mark, which cancelReservationTimeout later zeroes.
        TaxiState.instance.setLastUpdateMs(DateUtils.uptimeSeconds());
        broadcaster.notifyShowNewOrderReservationReceivedDialog();
        reservationHandler.postDelayed(reservationTimeout, AppPreferences.getNewOrderDialogTimeout() * 1000);
        showMainActivity(this);
    }

    /**
     * Same flow again for the third order. Its timeout passes termReserved=true along with the
     * order itself, so onOrderDetails takes the term-reservation branch.
     */
    private void onNewOrderTermReservationReceived(OrderType order) {
        if (termReservationTimeout != null) termReservationHandler.removeCallbacks(termReservationTimeout);
        termReservationTimeout = new Runnable() {
            @Override
            public void run() {
                ConnectionService service = ConnectionService.this;
                OrderType type = order;
                service.onOrderDetails(false, true, 0, false, true, type.orderId, type);
                MyApplication.getInstance().showToast(R.string.reserved_order_was_automatically_rejected);
            }
        };
        SoundPlayer.instance.startNewOrderAlert(this);
        // The term reservation's start mark, which cancelTermReservationTimeout later zeroes.
        TaxiState.instance.setLastPing(DateUtils.uptimeSeconds());
        broadcaster.notifyShowNewOrderTermReservationReceivedDialog();
        termReservationHandler.postDelayed(termReservationTimeout, AppPreferences.getNewOrderDialogTimeout() * 1000);
        showMainActivity(this);
    }

    /**
     * The modification is the OrderTypeFilter the handler keeps in TaxiState: includeActive is the
     * alert flag.
     */
    private void onOrderDataModified() {
        OrderTypeFilter modification = TaxiState.instance.getTariffInfo();
        // Only modifications flagged as alerts raise the alarm. The alarm stops by itself after
        // the new-order dialog timeout, or earlier through stopOrderModifiedSound.
        if (modification != null && modification.includeActive) {
            broadcaster.notifyShowOrderDataModifiedDialog();
            SoundPlayer.instance.startOrderDataModifiedAlert();
            if (orderModifiedTimeout != null) orderModifiedHandler.removeCallbacks(orderModifiedTimeout);
            // A new flagged modification removes the earlier auto-stop and posts a fresh one, so
            // the sound always runs for the full timeout after the latest modification.
            Runnable runnable = orderModifiedTimeout = () -> stopOrderModifiedAlarm();
            orderModifiedHandler.postDelayed(runnable, AppPreferences.getNewOrderDialogTimeout() * 1000);
            showMainActivity(this);
        }
    }

    @Override
    public void setDistance(double amount) {
        AmountRequest request = new AmountRequest();
        request.amount = amount;
        connection.send(request);
    }

    @Override
    public void requestBalance() {
        BalanceRequest request = new BalanceRequest();
        connection.send(request);
    }

    /**
     * The minutes go in the request's quantity field, together with the order id.
     */
    @Override
    public void setTravelTime(OrderIDType orderId, int minutes) {
        String message = "sendSetTravelTimeReq minutes = " + minutes;
        OrderQuantityRequest request = new OrderQuantityRequest();
        request.orderId = orderId;
        request.quantity = minutes;
        connection.send(request);
    }

    @Override
    public void requestMyPreferences() {
        connection.send(new SimpleRequest());
    }

    @Override
    public void onOrderDetails(boolean accepted, boolean timeout, int reasonId, boolean reserved, boolean termReserved, OrderIDType orderId, OrderType order) {
        String message = "sendNewOrderReplay accepted = " + accepted + " timeout = " + timeout + " reasonId = " + reasonId;
        // Cancelling first stops the auto-reject. Without it, a timeout could still fire after the
        // driver has answered and send a second reply.
        if (!reserved && !termReserved) {
            cancelNewOrderTimeout();
        } else if (reserved && !termReserved) {
            cancelReservationTimeout();
        } else {
            cancelTermReservationTimeout();
        }
        TaxiState data = TaxiState.instance;
        // Whatever offer is answered, a pending order in TaxiState is remembered as the last order
        // id and then cleared.
        OrderType newOrder = data.getPendingOrder();
        if (newOrder != null) {
            data.setLastOrderId(newOrder.orderId);
            data.setPendingOrder(null);
        }
        if (reserved) {
            data.setSecondOrder(null);
        }
        if (termReserved) {
            data.setThirdOrder(null);
        }
        OrderStatusRequest replay = new OrderStatusRequest();
        replay.accepted = accepted;
        // The timeout flag travels in the request's cancelled field, so the server can tell an
        // automatic rejection from a driver's answer.
        replay.cancelled = timeout;
        replay.reason = reasonId;
        replay.orderId = orderId;
        connection.send(replay);
    }

    @Override
    public void setServerTime(long messageId) {
        TimestampRequest request = new TimestampRequest();
        request.timestamp = messageId;
        connection.send(request);
    }

    @Override
    public void onLoginResult(String login, String password, boolean remember) {
        AuthRequest request = new AuthRequest();
        request.login = login;
        request.password = password;
        request.remember = remember;
        connection.send(request);
    }

    /**
     * Called for each PICTURE_TAKEN broadcast. The file name goes in the code field and the
     * verification flag in enabled. Being outside ConnectionCallbacks, it is not reachable through
     * the binder's view.
     */
    public void sendPicture(String fileName, boolean verification) {
        String message = "sendPicture fileName = " + fileName;
        CodeRequest picture = new CodeRequest();
        picture.code = fileName;
        picture.enabled = verification;
        connection.send(picture);
    }

    @Override
    public void setOrderAddress(String street, String houseNumber, String city, double latitude, double longitude, String comment, String phone) {
        String message = "orderTaxi " + street + " " + houseNumber + " " + city + " (" + latitude + ", " + longitude + ")";
        OrderTaxiRequest request = new OrderTaxiRequest();
        request.street = street;
        request.houseNumber = houseNumber;
        request.city = city;
        request.latitude = latitude;
        request.longitude = longitude;
        request.comment = comment;
        request.phone = phone;
        connection.send(request);
    }

    /**
     * Public but outside ConnectionCallbacks, so callers need the ConnectionService type rather
     * than the view the binder returns.
     */
    public void sendKeepAlive() {
        KeepAliveRequest keepAlive = new KeepAliveRequest();
        connection.send(keepAlive);
    }

    /**
     * Also outside ConnectionCallbacks. It sends a bare PingMessage.
     */
    public void sendPing() {
        connection.send(new PingMessage());
    }

    @Override
    public void setTimeRange(Date from, Date to) {
        DateRangeRequest request = new DateRangeRequest();
        String message = "getOrdersHistory " + from.toString() + to.toString();
        request.from = from;
        request.to = to;
        connection.send(request);
    }

    @Override
    public void setPreferences(ArrayList<MyPreferenceType> preferences) {
        PreferenceSetMessage request = new PreferenceSetMessage();
        request.preferences = preferences;
        connection.send(request);
    }

    /**
     * switchApplication uses this, after marking the driver logged out.
     */
    public void sendLogoutReq() {
        LogoutRequest request = new LogoutRequest();
        connection.send(request);
    }

    @Override
    public void onOrderUpdate(OrderIDType orderId, double amount, boolean completed, String voucherNumber, String transactionId, long time) {
        String message = "sendVoucherPaymentCompletedReq " + completed;
        OrderUpdateMessage request = new OrderUpdateMessage();
        request.orderId = orderId;
        request.price = amount;
        request.paid = completed;
        request.comment = voucherNumber;
        request.note = transactionId;
        request.timestamp = time;
        connection.send(request);
    }

    @Override
    public void requestShifts(int offset) {
        String message = "getShifts offset = " + offset;
        ShiftsRequest request = new ShiftsRequest();
        request.monthOffset = offset;
        connection.send(request);
    }

    @Override
    public void requestQuestionnaires() {
        connection.send(new BareRequest());
    }

    @Override
    public void setStandId(int areaId) {
        String message = "sendSetStandIdReq areaId = " + areaId;
        CountRequest request = new CountRequest();
        request.count = areaId;
        connection.send(request);
    }

    @Override
    public void requestAreaInfo(int areaId) {
        ToggleRequest request = new ToggleRequest();
        request.limit = areaId;
        request.enabled = false;
        connection.send(request);
    }

    /**
     * Stops the modification sound at once and removes its pending auto-stop. The
     * ORDER_DATA_MODIFIED_STOP_SOUND broadcast and onDestroy both call it.
     */
    public void stopOrderModifiedSound() {
        SoundPlayer.instance.stopOrderDataModifiedAlert(this);
        Runnable orderModifiedTimeout = this.orderModifiedTimeout;
        if (orderModifiedTimeout != null) {
            orderModifiedHandler.removeCallbacks(orderModifiedTimeout);
            this.orderModifiedTimeout = null;
        }
    }

    @Override
    public void requestInstructions() {
        PollRequest request = new PollRequest();
        connection.send(request);
    }

    @Override
    public void setOrderFlowStep(int step) {
        String message = "setOrderFlowExecutionStep step=" + step;
        LimitRequest request = new LimitRequest();
        request.step = step;
        connection.send(request);
    }

    @Override
    public void setDiscountKey(OrderIDType orderId, String code, double discount) {
        DiscountKeyRequest request = new DiscountKeyRequest();
        request.name = code;
        request.orderId = orderId;
        request.amount = discount;
        connection.send(request);
    }

    @Override
    public void requestBillsHistory(Date from, Date to) {
        DateRangeMessage request = new DateRangeMessage();
        String message = "getBillsHistory " + from.toString() + to.toString();
        request.from = from;
        request.to = to;
        connection.send(request);
    }

    @Override
    public void requestStockOrders(int range) {
        String message = "getStockOrders in range = " + range + "km";
        SingleIntMessage request = new SingleIntMessage();
        request.value = range;
        connection.send(request);
    }

    @Override
    public void onNewMessages() {
        connection.send(new EmptyPayloadMessage());
    }

    @Override
    public void onSmsReceived(SmsMessageType sms) {
        // The received SMS is forwarded to the server unchanged.
        SmsRequest request = new SmsRequest();
        request.sms = sms;
        connection.send(request);
    }

    /**
     * The server asks the terminal to text a customer; with sendByPhone the phone sends it. A
     * missing SEND_SMS permission closes the application.
     */
    @Override
    public void sendSms(String number, String body, boolean sendByPhone) {
        if (!sendByPhone) {
            return;
        }
        try {
            SmsManager smsManager = SmsManager.getDefault();
            // divideMessage splits a long body into parts sent as one multipart message. No sent
            // or delivery intents are passed, so the outcome is not reported back.
            smsManager.sendMultipartTextMessage(number, null, smsManager.divideMessage(body), null, null);
        } catch (SecurityException exception) {
            broadcaster.notifySendSmsPermissionForceCloseApplication();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void showWait() {
        boolean connected = connection.isConnected();
        int pin = 0;
        if (connected) {
            // Already connected: when fully Connected, the connecting indicator is hidden, and no
            // new Connection is created.
            if (connection.getState() == ConnectionState.Connected) {
                broadcaster.notifyShowProgressDialogConnecting(false, true);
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
            int port;
            if (portNumber.isEmpty()) {
                port = 0;
            } else {
                // For example, "5000" gives port 5000.
                port = Integer.valueOf(portNumber);
            }
            int licence = licenceText.isEmpty() ? 0 : Integer.valueOf(licenceText).intValue();
            if (!pinText.isEmpty()) {
                pin = Integer.valueOf(pinText);
            }
            // The primary and backup servers are given the same port.
            ConnectionConfig config = new ConnectionConfig(wsAddress, serverIp, port, serverIpBackup, port);
            // Set before connect() so the first Connecting broadcast of this attempt arms the 30 s
            // timeout and shows the indicator.
            connectRequested = true;
            // An empty WebSocket address selects the codec ConnectionManager, and any other value
            // selects the WebSocket one. Each call creates a new Connection object.
            if (wsAddress.isEmpty()) {
                connection = new app.net.codec.ConnectionManager(new MessageHandler(this));
            } else {
                connection = new app.network.websocket.ConnectionManager(new MessageHandler(this));
            }
            connection.connect(config, licence, pin);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The server rejected the licence (144) or the API version (145): the connection classes go
     * Disconnected without reconnecting, and no new attempt is made here either until the user
     * connects again.
     */
    public void stopReconnecting() {
        // Clearing connectRequested means a later Disconnected broadcast no longer touches the
        // indicator, so it is hidden here once.
        stopConnectTimeoutTimer();
        if (connectRequested) {
            connectRequested = false;
            broadcaster.notifyShowProgressDialogConnecting(false, true);
        }
        closeConnection();
    }

    @Override
    public void clearOrders() {
        connection.send(new EmptyRequest());
    }

    @Override
    public void setOrderTimeRange(Date from, Date to) {
        PeriodRequest request = new PeriodRequest();
        String message = "getDriverStatementsHistory " + from.toString() + to.toString();
        request.startTime = from;
        request.endTime = to;
        connection.send(request);
    }

    @Override
    public void onPassengerVia(OrderIDType orderId, ViaPassengerType viaPassenger) {
        OrderPassengerCancelRequest request = new OrderPassengerCancelRequest();
        request.orderId = orderId;
        request.passenger = viaPassenger;
        connection.send(request);
    }

    @Override
    public void switchApplication() {
        TaxiState.instance.setLoggedIn(false);
        sendLogoutReq();
        broadcaster.notifyCloseApplication(true, "", false);
    }

    /**
     * Hands the order over to another taxi (0 = any), sent as the cancel-with-fee request.
     */
    @Override
    public void setTaxiId(int fee) {
        // The current order's id is remembered as the last order before the request is sent.
        // cancelOrder, reportWrongAddress and reportNoCustomer do the same, and each sends a
        // StatusFlagsMessage with a different field set: count, active or locked here versus flag
        // and level.
        TaxiState data = TaxiState.instance;
        OrderType order = data.getCurrentOrder();
        if (order != null) {
            data.setLastOrderId(order.orderId);
        }
        StatusFlagsMessage request = new StatusFlagsMessage();
        request.flag = true;
        request.level = fee;
        connection.send(request);
    }

    @Override
    public void setTextMessages(ArrayList<TextMessageType> messages) {
        // The list is sent as it is.
        MessageListRequest request = new MessageListRequest();
        request.messages = messages;
        connection.send(request);
    }

    @Override
    public void onPassengerChange(OrderIDType orderId) {
        String message = "sendSetCustomerInCarReq orderId: " + orderId;
        ReorderRequest request = new ReorderRequest();
        request.orderId = orderId;
        connection.send(request);
    }

    @Override
    public void confirmStillAtWork() {
        connection.send(new SimpleReply());
    }

    @Override
    public void requestCustomer(String phone, String nip, int billCompanyId, int billGroupId) {
        String message = "getCustomer phone: " + phone + " nip: " + nip + " billCompanyId: " + billCompanyId + " billGroupId: " + billGroupId;
        TextRequest request = new TextRequest();
        request.phone = phone;
        request.nip = nip;
        request.billCompanyId = billCompanyId;
        request.billGroupId = billGroupId;
        connection.send(request);
    }

    @Override
    public void cancelTermReservedOrder(int reasonId, OrderIDType orderId) {
        String message = "sendCancelTermReservedOrderReq reasonId = " + reasonId + " orderId" + orderId.orderId;
        OrderCountRequest request = new OrderCountRequest();
        request.count = reasonId;
        request.orderId = orderId;
        connection.send(request);
    }

    @Override
    public void setAreaId(int areaId) {
        String message = "sendSetAreaIdReq areaId = " + areaId;
        IntRequest request = new IntRequest();
        request.value = areaId;
        connection.send(request);
    }

    @Override
    public void disconnect() {
        // Order matters. Periodic senders stop and TaxiState is cleared before the socket
        // closes, so nothing sends on the closing connection.
        heartbeat.stop();
        stopPositionTimer();
        serviceMonitor.onDisconnected();
        trackingManager.cancelUpdates();
        trackingManager.clearQueue();
        statusUpdater.onDisconnected();
        connectionWatchdog.stop();
        pingScheduler.stop();
        TaxiState.instance.disconnect();
        closeConnection();
    }

    @Override
    public void setOrderPrice(OrderIDType orderId, double priceBeforeDiscount, int action) {
        String message = "sendSetOrderPriceReq priceBeforeDiscount = " + priceBeforeDiscount + " action = " + action;
        DistanceRequest request = new DistanceRequest();
        request.orderId = orderId;
        request.price = priceBeforeDiscount;
        request.action = action;
        connection.send(request);
    }

    @Override
    public void setTerminalState(int state) {
        String message = "setTerminalState state = " + state;
        TaxiState.instance.setWaitingAck(true);
        ModeRequest request = new ModeRequest();
        request.mode = state;
        connection.send(request);
    }

    @Override
    public void onTimeUpdate() {
        connection.send(new EmptyResponseMessage());
    }

    @Override
    public void requestLastOrders() {
        DriverStatusRequest request = new DriverStatusRequest();
        connection.send(request);
    }

    @Override
    public void setPanic(boolean enabled) {
        BoolRequest request = new BoolRequest();
        request.value = enabled;
        connection.send(request);
    }

    @Override
    public void assignToShift(long shiftId, boolean assign) {
        String message = "sendAssignToShiftReq id = " + shiftId + " assign " + assign;
        TimedFlagRequest request = new TimedFlagRequest();
        request.shiftId = shiftId;
        request.assign = assign;
        connection.send(request);
    }

    @Override
    public void setOrderPaymentMethod(OrderIDType orderId, int method, int action) {
        String message = "sendSetOrderPaymentMethodReq method = " + method + " action = " + action;
        StopRequest request = new StopRequest();
        request.orderId = orderId;
        request.method = method;
        request.action = action;
        connection.send(request);
    }

    @Override
    public void setTimeToFree(int minutes) {
        String message = "sendSetTimeToFreeReq minutes = " + minutes;
        SetStatusRequest request = new SetStatusRequest();
        request.minutes = minutes;
        connection.send(request);
    }

    @Override
    public void pauseTaximeterIfStopped() {
        connection.send(new ResetRequest());
    }

    @Override
    public void ringBell() {
        RefreshRequest request = new RefreshRequest();
        connection.send(request);
    }

    /**
     * Delegates to the current Connection, which is the NullConnection until showWait replaces it.
     */
    @Override
    public boolean isConnected() {
        return connection.isConnected();
    }

    @Override
    public void requestAreas() {
        FlagMessage request = new FlagMessage();
        request.enabled = true;
        connection.send(request);
    }

    @Override
    public void requestTaxiBaseInfo(int taxiId) {
        String message = "getTaxiBaseInfo taxiId=" + taxiId;
        IntMessage request = new IntMessage();
        request.value = taxiId;
        connection.send(request);
    }

    @Override
    public void requestTaxiPosition(int taxiId) {
        String message = "getTaxiPosition taxiId=" + taxiId;
        DeviceStatusRequest request = new DeviceStatusRequest();
        request.taxiId = taxiId;
        connection.send(request);
    }

    @Override
    public void onOrderTime(long reminderId, OrderIDType orderId, Date date) {
        OrderTimeMessage request = new OrderTimeMessage();
        request.time = reminderId;
        request.orderId = orderId;
        request.date = date;
        connection.send(request);
    }

    /**
     * Creates the bill for the draft; the reply comes back as CREATE_BILL_RECEIVED.
     */
    @Override
    public void createBill(OrderDraft order) {
        OrderDetailsRequest request = new OrderDetailsRequest();
        request.orderId = order.orderId;
        // Without customer data, the request keeps its empty bill data.
        if (order.customerData != null) {
            request.billData = order.customerData;
        }
        request.vehicleId = order.serviceType;
        request.driverId = order.deliveryType;
        request.urgent = order.partOfCollectiveInvoice;
        request.phone = order.phoneNumber;
        request.email = order.email;
        Address pickupAddress = order.addressFrom;
        if (pickupAddress != null) {
            // Addresses are sent as their toString text. A null address leaves the request's
            // default.
            request.name = pickupAddress.toString();
        }
        Address destinationAddress = order.addressTo;
        if (destinationAddress != null) {
            request.address = destinationAddress.toString();
        }
        request.price = order.price;
        request.quantity = order.distance;
        request.pieces = order.time;
        connection.send(request);
    }

    @Override
    public void requestDashboard() {
        ClientStatusRequest request = new ClientStatusRequest();
        connection.send(request);
    }

    @Override
    public void setDestinationAddress(Address address, int type) {
        DestinationAddressRequest request = new DestinationAddressRequest();
        request.street = address.street;
        request.name = address.houseNumber;
        request.city = address.city;
        request.latitude = address.latitude;
        request.longitude = address.longitude;
        request.id = type;
        connection.send(request);
    }

    /**
     * Asks for the details of every area.
     */
    public void getAreasInfo() {
        ToggleRequest request = new ToggleRequest();
        request.limit = 255;
        request.enabled = true;
        connection.send(request);
    }

    @Override
    public void requestAreaPause() {
        HeartbeatRequest request = new HeartbeatRequest();
        connection.send(request);
    }

    @Override
    public void cancelOrder(int reasonId) {
        String message = "sendCancelOrderReq reasonId = " + reasonId;
        TaxiState data = TaxiState.instance;
        OrderType order = data.getCurrentOrder();
        if (order != null) {
            data.setLastOrderId(order.orderId);
        }
        StatusFlagsMessage request = new StatusFlagsMessage();
        request.count = reasonId;
        connection.send(request);
    }

    /**
     * Wrong address: the order is cancelled as the customer's fault.
     */
    @Override
    public void reportWrongAddress() {
        TaxiState data = TaxiState.instance;
        OrderType order = data.getCurrentOrder();
        if (order != null) {
            data.setLastOrderId(order.orderId);
        }
        StatusFlagsMessage request = new StatusFlagsMessage();
        // active is the only field set, and that distinguishes this report from the other
        // StatusFlagsMessage senders.
        request.active = true;
        connection.send(request);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same LocalBinder.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // "notification" is the string value of Context.NOTIFICATION_SERVICE. It is fetched first
        // because the notification code depends on it.
        notificationManager = (NotificationManager) getSystemService("notification");
        startBackgroundThread();
        // The same receiver is registered once for each of these app actions.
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
        // Set only after all registrations, so onReceive acts only once the receiver is fully set
        // up. The helpers are started after that.
        running = true;
        serviceMonitor.start();
        trackingManager.start();
        statusUpdater.start();
        SpeechEngine.getInstance().init();
    }

    private void registerServiceReceiver(String action) {
        // Not exported, so only the app itself and the system can deliver these actions to the
        // receiver.
        ContextCompat.registerReceiver(this, receiver, new IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared first so broadcasts arriving during teardown are ignored.
        running = false;
        // Stops the periodic senders and closes the link before the offer Handlers are cleared.
        disconnect();
        // A null token removes every pending Runnable on each Handler, including any auto-reject
        // still waiting. The order-modified Handler is cleared through stopOrderModifiedSound.
        newOrderHandler.removeCallbacksAndMessages(null);
        reservationHandler.removeCallbacksAndMessages(null);
        termReservationHandler.removeCallbacksAndMessages(null);
        SoundPlayer.instance.stopNewOrderAlert(this);
        stopOrderModifiedSound();
        unregisterReceiver(receiver);
        stopBackgroundThread();
        serviceMonitor.stop();
        trackingManager.stop();
        statusUpdater.stop();
        SpeechEngine.getInstance().shutdown();
        if (AudioController.getInstance().isRecording()) {
            AudioController.getInstance().stopRecordingOnly();
        }
        ActionQueue.getInstance().clear();
        // TaxiState is cleared once more after the helpers stop.
        TaxiState.instance.disconnect();
        // stopForeground(true) also removes the notification. The cancel with the same id covers a
        // notification posted by the receiver with notify.
        stopForeground(true);
        notificationManager.cancel(1);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command posts the foreground notification again: in the Connecting state
        // unless a connection is up, since each binding client starts the service.
        ConnectionState state = connection.getState();
        startForeground(1, createNotification(state == ConnectionState.Disconnected ? ConnectionState.Connecting : state));
        return 1;
    }

    @Override
    public void requestTermOrders() {
        TermOrdersRequest request = new TermOrdersRequest();
        connection.send(request);
    }

    @Override
    public void setCarMileage(int carMileageKm, OrderIDType orderId, int action) {
        String message = "sendSetCarMileageReq carMileageKm = " + carMileageKm + " action = " + action;
        OrderRequest request = new OrderRequest();
        request.type = carMileageKm;
        request.limit = action;
        request.orderId = orderId;
        connection.send(request);
    }

    @Override
    public void setQuestionnaireResponse(int questionnaireId, int answer) {
        IntPairRequest request = new IntPairRequest();
        request.first = questionnaireId;
        request.second = answer;
        connection.send(request);
    }

    @Override
    public void reportNoCustomer() {
        // Remembers the current order, then sends the shared StatusFlagsMessage with only locked
        // set.
        TaxiState data = TaxiState.instance;
        OrderType order = data.getCurrentOrder();
        if (order != null) {
            data.setLastOrderId(order.orderId);
        }
        StatusFlagsMessage request = new StatusFlagsMessage();
        request.locked = true;
        connection.send(request);
    }

    @Override
    public void reportBadOrder() {
        TaxiState data = TaxiState.instance;
        OrderType order = data.getCurrentOrder();
        if (order != null) {
            data.setLastOrderId(order.orderId);
        }
        connection.send(new EmptyQueryMessage());
    }

    @Override
    public void onRoute(OrderAddressType from, OrderAddressType to, int type) {
        OrderAddressRequest request = new OrderAddressRequest();
        request.fromAddress = from;
        request.toAddress = to;
        request.addressType = type;
        connection.send(request);
    }

    @Override
    public void setDriver(int driver) {
        String message = "sendSetDriverReq driver = " + driver;
        DriverRequest request = new DriverRequest();
        request.driver = driver;
        connection.send(request);
    }

    @Override
    public void setDestinationArea(int areaId) {
        String message = "sendSetDestinationAreaID areaId = " + areaId;
        DestinationAreaRequest request = new DestinationAreaRequest();
        request.areaId = areaId;
        connection.send(request);
    }

    @Override
    public void sendAudioIn(String audioId, int channel, int taxiId) {
        String message = "sendAudioIn audioId = " + audioId + " channel = " + channel + " taxiId = " + taxiId;
        IdCodeMessage audioIn = new IdCodeMessage();
        audioIn.label = audioId;
        audioIn.code = channel;
        audioIn.number = taxiId;
        connection.send(audioIn);
    }

    /**
     * Order arrived; also how a stock order is turned down.
     */
    @Override
    public void onPickup(OrderIDType orderId) {
        CancelOrderRequest request = new CancelOrderRequest();
        request.orderId = orderId;
        connection.send(request);
    }

    @Override
    public void requestTaxiPositions() {
        PlainAck request = new PlainAck();
        connection.send(request);
    }

    @Override
    public void setOrderFromStreet(int areaId, String address, boolean isPickupAddress, double latitude, double longitude, int zoneId) {
        String message = "sendSetOrderFromStreetReq isPickupAddress=" + isPickupAddress;
        OrderFromStreetRequest request = new OrderFromStreetRequest();
        request.areaId = areaId;
        request.address = address;
        request.pickup = isPickupAddress;
        request.latitude = latitude;
        request.longitude = longitude;
        request.zoneId = zoneId;
        connection.send(request);
    }

    @Override
    public void takeOrderFromStock(OrderIDType orderId) {
        String message = "takeOrderFromStock orderId = " + orderId.orderId;
        OrderIdMessage request = new OrderIdMessage();
        request.orderId = orderId;
        connection.send(request);
    }

    @Override
    public void askForConfirmPrice(DriverInfo price) {
        DriverInfoRequest request = new DriverInfoRequest();
        request.info = price;
        connection.send(request);
    }

    @Override
    public void onVia(OrderIDType orderId, ViaType via) {
        OrderViaRequest request = new OrderViaRequest();
        request.orderId = orderId;
        request.via = via;
        connection.send(request);
    }

    @Override
    public void showMessage(String phoneNumber) {
        MessageRequest request = new MessageRequest();
        request.text = phoneNumber;
        connection.send(request);
    }

    @Override
    public void cancelReservedOrder(int reasonId, OrderIDType orderId) {
        String message = "sendCancelReservedOrderReq reasonId = " + reasonId;
        OrderCountMessage request = new OrderCountMessage();
        request.orderId = orderId;
        request.count = reasonId;
        connection.send(request);
    }

    @Override
    public void onOrderSelected(OrderIDType orderId) {
        String message = "getOrderInfo orderId=" + orderId.orderId;
        OrderIdRequest request = new OrderIdRequest();
        request.orderId = orderId;
        connection.send(request);
    }

    @Override
    public void requestOrder(OrderIDType orderId) {
        onOrderSelected(orderId);
    }

    @Override
    public void onOrderChange(int orderState, OrderIDType orderId) {
        String message = "sendCloseReservedOrderReq orderState = " + orderState;
        OrderSequenceRequest request = new OrderSequenceRequest();
        request.orderId = orderId;
        request.sequence = orderState;
        connection.send(request);
    }

    @Override
    public void onPassengerChange(OrderIDType orderId, ViaPassengerType viaPassenger) {
        OrderPassengerRequest request = new OrderPassengerRequest();
        request.orderId = orderId;
        request.passenger = viaPassenger;
        connection.send(request);
    }

    @Override
    public void hideWait() {
        ValueRequest request = new ValueRequest();
        connection.send(request);
    }

    /**
     * In-process clients get the ConnectionCallbacks view of this service from onBind.
     */
    public class LocalBinder extends Binder {
        public ConnectionCallbacks getService() {
            return ConnectionService.this;
        }
    }

    /**
     * Registered without a Handler, so onReceive runs on the main thread. It dispatches on the
     * action string.
     */
    private class ServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = "onReceive " + intent.getAction();
            if (!ConnectionService.this.running) {
                return;
            }
            if (intent.getAction().equals("com.quanenor.terminal.CONNECTION_STATE_CHANGED")) {
                // The broadcast must carry a "state" extra holding a ConnectionState name. valueOf
                // throws for any other text.
                ConnectionState state = ConnectionState.valueOf(intent.getExtras().getString("state"));
                ConnectionState connected = ConnectionState.Connected;
                if (state == connected) {
                    // The initialization request goes out before the status restore and before the
                    // periodic senders start.
                    ConnectionService.this.requestInitialization();
                    ConnectionService.this.restoreTerminalState();
                    ConnectionService.this.heartbeat.start();
                    ConnectionService.this.startPositionTimer();
                    ConnectionService.this.connectionWatchdog.start();
                    ConnectionService.this.statusUpdater.onConnected();
                    ConnectionService.this.pingScheduler.start();
                    ConnectionService.this.serviceMonitor.onConnected();
                } else {
                    // Any state other than Connected stops the 5 s position reports.
                    ConnectionService.this.stopPositionTimer();
                }
                ConnectionState connecting = ConnectionState.Connecting;
                // Repeated connecting/reconnect states update the notification only once
                if (state != connecting && state != ConnectionState.Reconnect) {
                    ConnectionService.this.notificationManager.notify(1, ConnectionService.this.createNotification(state));
                } else if (ConnectionService.this.notificationState != connecting && ConnectionService.this.notificationState != ConnectionState.Reconnect) {
                    ConnectionService.this.notificationManager.notify(1, ConnectionService.this.createNotification(state));
                }
                // Only attempts started by showWait() drive the connecting indicator and timeout.
                // showWait() sets the flag, and only a Connected state clears it, so after a
                // Disconnected state a later Connecting arms the timeout again.
                if (ConnectionService.this.connectRequested) {
                    // For example, Connecting arms the timer and shows the indicator. A Reconnect
                    // or a second Connecting before Connected finds the timer set and does
                    // nothing.
                    if (state == connecting && ConnectionService.this.connectTimeoutTimer == null) {
                        ConnectionService.this.startConnectTimeoutTimer();
                        new TerminalBroadcaster(ConnectionService.this.getBaseContext()).notifyShowProgressDialogConnecting(true, true);
                    }
                    if (state == connected) {
                        ConnectionService.this.stopConnectTimeoutTimer();
                        ConnectionService.this.connectRequested = false;
                        new TerminalBroadcaster(ConnectionService.this.getBaseContext()).notifyShowProgressDialogConnecting(false, true);
                    }
                    // Disconnected hides the connecting indicator and stops the timeout timer.
                    if (state == ConnectionState.Disconnected) {
                        ConnectionService.this.stopConnectTimeoutTimer();
                        new TerminalBroadcaster(ConnectionService.this.getBaseContext()).notifyShowProgressDialogConnecting(false, true);
                    }
                }
            } else if (intent.getAction().equals("com.quanenor.terminal.INITIALIZATION_COMPLETED")) {
                // Device reporting runs on its own thread because onReceive runs on the main
                // thread. sendDeviceInfo also reports the installed taxi apps.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DeviceInfoReporter.sendDeviceInfo(ConnectionService.this.getApplicationContext());
                        DeviceInfoReporter.sendLogin(ConnectionService.this.getApplicationContext());
                    }
                }).start();
                // A rooted device closes the app unless the configuration allows rooted devices.
                if (MyApplication.getInstance().isRooted() && !TerminalSettings.isRootedDevicesEnabled()) {
                    // The routing flag is set before the force-close broadcast so the UI finds it
                    // when it reacts.
                    TaxiState.instance.setRouting(true);
                    new TerminalBroadcaster(ConnectionService.this.getBaseContext()).notifyRootedDeviceForceClose();
                }
                // A missing key counts as "false", so mock locations are refused unless the
                // configuration stores "true".
                boolean mockLocationAllowed = ConnectionService.this.getSharedPreferences("SharedPreferences_ConfigurationBundle", 0)
                        .getString("AllowMockLocation", "false").equals("true");
                // Either an enabled mock-location setting or a reported "xposed" hook framework
                // sets both flags in TaxiState, unless the configuration allows mock locations.
                if ((MyApplication.getInstance().isMockLocationEnabled() || MyApplication.getInstance().getHookFramework().compareTo("xposed") == 0)
                        && !mockLocationAllowed) {
                    TaxiState.instance.setMockLocationDetected(true);
                    TaxiState.instance.setPaid(true);
                    new TerminalBroadcaster(ConnectionService.this.getBaseContext()).notifyGpsAllowMockLocation();
                }
                // Area details are requested on every initialization, whatever the contour
                // timestamp says.
                ConnectionService.this.getAreasInfo();
                long timestamp = context.getSharedPreferences("SharedPreferences_AreaContours", 0).getLong("timestamp", 0L);
                TaxiState data = TaxiState.instance;
                String timestampMessage = "Area contours ts = " + timestamp + " new ts = " + data.getAreaContoursTimestamp();
                // For example, a stored 0 always requests contours, stored 100 against 100 skips
                // the request, and stored 100 against 120 requests them again.
                if (timestamp == 0L || data.getAreaContoursTimestamp() != timestamp) {
                    ConnectionService.this.requestAreaContour(255);
                }
                // The interval must be set before startTracking so tracking starts with the
                // period. One second, the tick the taximeter and the distance tracker poll at.
                ConnectionService.this.trackingManager.setInterval(1);
                ConnectionService.this.trackingManager.startTracking();
            } else if (intent.getAction().equals("com.quanenor.terminal.TERMINAL_STATE_CHANGED")) {
                // Missing extras read as 0. Entering state 4 from another state records the route
                // start mileage, date and location and starts the track recorder if it is idle.
                int state = intent.getExtras().getInt("state");
                int previousState = intent.getExtras().getInt("previousState");
                if (state == 4 && previousState != 4) {
                    TaxiState data = TaxiState.instance;
                    data.setRouteStartMileage(data.getSumDistance());
                    data.setRouteStartDate(new Date());
                    data.setRouteStartLocation(data.getLocation());
                    if (!TrackRecorder.getInstance().isRecording()) {
                        TrackRecorder.getInstance().start();
                    }
                }
                // Recording continues through states 3 and 4 and stops on any other state. For
                // example, 4 to 3 keeps recording and 4 to 1 stops it.
                if (state != 3 && state != 4 && TrackRecorder.getInstance().isRecording()) {
                    TrackRecorder.getInstance().stop();
                }
            } else if (intent.getAction().equals("com.quanenor.terminal.NEW_ORDER_RECEIVED")) {
                // The order is read from TaxiState, not from the intent, so the sender must store
                // it there before broadcasting.
                ConnectionService.this.onNewOrderReceived(TaxiState.instance.getPendingOrder());
            } else if (intent.getAction().equals("com.quanenor.terminal.NEW_ORDER_RESERVATION_RECEIVED")) {
                ConnectionService.this.onNewOrderReservationReceived(TaxiState.instance.getSecondOrder());
            } else if (intent.getAction().equals("com.quanenor.terminal.NEW_ORDER_TERM_RESERVATION_RECEIVED")) {
                ConnectionService.this.onNewOrderTermReservationReceived(TaxiState.instance.getThirdOrder());
            } else if (intent.getAction().equals("com.quanenor.terminal.NEW_ORDERS_ON_STOCK")) {
                ArrayList parcelableArrayList = intent.getExtras().getParcelableArrayList("orders");
                // A missing or empty list is ignored, so no announcement is made for it.
                if (parcelableArrayList != null && parcelableArrayList.size() > 0) {
                    ConnectionService.this.onNewOrdersOnStock(parcelableArrayList);
                }
            } else if (intent.getAction().equals("com.quanenor.terminal.GPS_FORCE_CLOSE_APPLICATION")) {
                // These actions only bring the main activity forward. The activity does the rest.
                ConnectionService.this.showMainActivity(context);
            } else if (intent.getAction().equals("com.quanenor.terminal.GPS_ALLOW_MOCK_LOCATION")) {
                ConnectionService.this.showMainActivity(context);
            } else if (intent.getAction().equals("com.quanenor.terminal.SHOW_MESSAGE_BOX")) {
                ConnectionService.this.showMainActivity(context);
            } else if (intent.getAction().equals("com.quanenor.terminal.DOWNLOAD_NEXT_AREA_CONTOUR")) {
                // A missing areaId extra reads as 0.
                ConnectionService.this.requestAreaContour(intent.getExtras().getInt("areaId"));
            } else if (intent.getAction().equals("com.quanenor.terminal.PICTURE_TAKEN")) {
                ConnectionService.this.sendPicture(intent.getExtras().getString("fileName"),
                        intent.getExtras().getBoolean("verification"));
            } else if (intent.getAction().equals("com.quanenor.terminal.CLOSE_APPLICATION_IF_ALLOWED")) {
                ConnectionService.this.closeApplicationIfAllowed();
            } else if (intent.getAction().equals("com.quanenor.terminal.WHEN_END_RECEIVED")) {
                ConnectionService.this.onWhenEndReceived();
            } else if (intent.getAction().equals("com.quanenor.terminal.CONFIRM_CODE_RECEIVED")) {
                // The passenger comes from a parcelable extra, and a missing distance or time
                // reads as 0.
                ConnectionService.this.onConfirmCodeReceived((ViaPassengerType) intent.getParcelableExtra("viaPassenger"),
                        intent.getExtras().getDouble("distance"), intent.getExtras().getLong("time"));
            } else if (intent.getAction().equals("com.quanenor.terminal.STILL_AT_WORK_RECEIVED")) {
                // A missing timeout extra reads as 0.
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
