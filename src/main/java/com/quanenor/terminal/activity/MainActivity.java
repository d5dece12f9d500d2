/*
 * Hosts the terminal's main screen and turns dispatch-service traffic into UI. The screen is a
 * DrawerLayout with a center fragment whose content is switched by name, a left menu drawer, a
 * right order-menu drawer and a log bar. A ConnectionServiceBinder is bound in onStart and unbound
 * in onStop, and each driver decision is sent through getTerminalService(). Replies and server
 * events arrive as broadcasts; MainActivityReceiver, registered in onResume and unregistered in
 * onPause, turns them into dialogs, notices or calls on the two state handlers. State is shared
 * through the TaxiState singleton, whose one-shot flags are read, acted on and cleared, both by
 * checkTerminalState on resume or connect and by the matching broadcasts. Most dialogs lock the
 * screen orientation while open and unlock it when answered, and the nested helper classes geocode
 * on worker threads and post results back with runOnUiThread.
 */
package com.quanenor.terminal.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quanenor.common.Receipt;
import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.dialogs.TaxiSearchDialog;
import com.quanenor.terminal.activity.dialogs.AskAboutTtsDialog;
import com.quanenor.terminal.activity.dialogs.CashRegisterAdvertiseDialog;
import com.quanenor.terminal.activity.dialogs.CheckPriceDialog;
import com.quanenor.terminal.activity.dialogs.CustomerConfirmDialog;
import com.quanenor.terminal.activity.dialogs.PaymentMethodDialog;
import com.quanenor.terminal.activity.dialogs.EnterDestinationAddressDialog;
import com.quanenor.terminal.activity.dialogs.EnterDestinationAreaIdDialog;
import com.quanenor.terminal.activity.dialogs.EnterDiscountKeyDialog;
import com.quanenor.terminal.activity.dialogs.EnterNumberDialog;
import com.quanenor.terminal.activity.dialogs.EnterPriceDialog;
import com.quanenor.terminal.activity.dialogs.EnterTimeToFreeDialog;
import com.quanenor.terminal.activity.dialogs.EnterTravelTimeDialog;
import com.quanenor.terminal.activity.dialogs.MessageDialog;
import com.quanenor.terminal.activity.dialogs.NewOrderDialog;
import com.quanenor.terminal.activity.dialogs.OrderTaxiDialog;
import com.quanenor.terminal.activity.dialogs.PickupTimeDialog;
import com.quanenor.terminal.activity.dialogs.ProgressDialog;
import com.quanenor.terminal.activity.dialogs.ReceiptDialog;
import com.quanenor.terminal.activity.dialogs.ReceiptSummaryDialog;
import com.quanenor.terminal.activity.dialogs.SelectDriverDialog;
import com.quanenor.terminal.activity.dialogs.SelectOrderSourceDialog;
import com.quanenor.terminal.activity.dialogs.CancelOrderDialog;
import com.quanenor.terminal.activity.dialogs.SelectStandDialog;
import com.quanenor.terminal.activity.dialogs.SetOrderPriceDialog;
import com.quanenor.terminal.activity.dialogs.ShortMessageDialog;
import com.quanenor.terminal.activity.dialogs.TaxiNumberDialog;
import com.quanenor.terminal.activity.dialogs.TermReservationDialog;
import com.quanenor.terminal.activity.dialogs.ViaFinishDialog;
import com.quanenor.terminal.activity.dialogs.ViaPassengerDialog;
import com.quanenor.terminal.activity.dialogs.ViaPassengersDialog;
import com.quanenor.terminal.activity.dialogs.ViaStartEndDialog;
import com.quanenor.terminal.activity.dialogs.WhenEndDialog;
import com.quanenor.terminal.activity.dialogs.ZoneChangeDialog;
import com.quanenor.terminal.activity.fragments.CenterFragment;
import com.quanenor.terminal.activity.fragments.LeftMenuFragment;
import com.quanenor.terminal.activity.fragments.LogBarFragment;
import com.quanenor.terminal.activity.fragments.OrderMenuFragment;
import com.quanenor.terminal.activity.others.OrderDetailsVia;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.service.ConnectionCallbacks;
import com.quanenor.terminal.service.ConnectionService;
import com.quanenor.terminal.service.ConnectionServiceBinder;
import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.types.OrderTypeFilter;
import com.quanenor.terminal.types.DriverInfo;
import com.quanenor.terminal.types.Slot;
import com.quanenor.terminal.types.OrderTimestamp;
import com.quanenor.terminal.types.TaxiBaseInfoType;
import com.quanenor.terminal.types.ViaPassengerType;
import com.quanenor.terminal.types.ViaType;
import com.quanenor.terminal.util.ActivityHelper;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.display.AreaLabels;
import com.quanenor.terminal.util.CloseStateHandler;
import com.quanenor.terminal.util.ConnectivityChecks;
import com.quanenor.terminal.util.DateUtils;
import com.quanenor.terminal.util.DistanceFormatter;
import com.quanenor.terminal.util.NavigationHelper;
import com.quanenor.terminal.util.ReceiptHelper;
import com.quanenor.terminal.util.ServerConfigParser;
import com.quanenor.terminal.util.SoundPlayer;
import com.quanenor.terminal.util.StateChangeHandler;
import com.quanenor.terminal.util.TerminalSettings;
import com.quanenor.terminal.util.UpdateDownloadTask;
import com.quanenor.terminal.util.geocode.GeocoderFacade;
import com.quanenor.terminal.util.geocoder.task.ReverseGeocodeTask;
import com.quanenor.terminal.util.geocoder.model.Address;
import app.broadcast.TerminalBroadcaster;
import app.connection.ConnectionState;
import app.photo.camera.PhotoCapture;
import app.task.ActionQueue;
import app.media.SpeechEngine;
import app.speech.queue.QueueTask;
import app.speech.queue.Utterance;
import app.session.StateResources;
import app.session.TaxiState;
import app.server.PictureUploadTask;
import api.task.VerifyCodeTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class MainActivity extends FragmentActivity implements ConnectionServiceBinder.ConnectionListener, TerminalCallbacks {

    /**
     * Single receiver instance for every action that onResume registers. Because it is the same
     * object each time, the one unregisterReceiver call in onPause removes all of its filters
     * together.
     */
    private final MainActivityReceiver receiver = new MainActivityReceiver(this);
    /**
     * Outgoing side of the broadcast traffic: it asks other parts of the app to close the
     * application, move the taximeter, report a taken picture, and so on. It is created once with
     * this activity as its context.
     */
    private final TerminalBroadcaster controller = new TerminalBroadcaster(this);
    /**
     * Created in onCreate, bound in onStart and unbound in onStop. getService() can return null
     * until binding completes, which is why onResume checks it before calling checkTerminalState
     * and onConnected repeats that check once the connection is up.
     */
    private ConnectionServiceBinder terminalServiceManager = null;
    private DrawerLayout drawerLayout;
    private FrameLayout leftMenuFrame;
    private FrameLayout rightMenuFrame;
    private ImageView shortMessageButton;
    private ImageView areasButton;
    private View buttonsLayout;
    private LogBarFragment logBarFragment;
    private View leftButtons;
    private View rightButtons;
    private Button leftMenuButton;
    private Button rightMenuButton;
    /**
     * Generic "please wait" dialog owned by showProgressDialog and dismissProgressDialog. The
     * field is null whenever no such dialog is meant to be showing.
     */
    private ProgressDialog progressDialog;
    private CenterFragment centerFragment = null;
    /**
     * Shown and dismissed in response to SHOW_PROGRESS_DIALOG_CONNECTING broadcasts; also
     * dismissed by checkTerminalState once the connection has settled.
     */
    private ProgressDialog connectingDialog = null;
    /**
     * Driven by SHOW_PROGRESS_DIALOG_GEOCODING broadcasts, which the geocoding runnables request
     * around their three-second lookups.
     */
    private ProgressDialog geocodingDialog = null;
    /**
     * "Waiting for agreement" dialog used after cancel, no-customer, bad-order and transfer
     * requests. CANCEL_ORDER_REPLY_RECEIVED and TERMINAL_STATE_CHANGED close it, and
     * agreementDialogTimeout fires 60 s after it is shown.
     */
    private ProgressDialog agreementDialog = null;
    /**
     * Separate "waiting for agreement" dialog used for price-confirmation requests. It has its own
     * timer, agreementTimeoutTask, and is closed by VOUCHER_ASK_FOR_CONFIRM_PRICE_REPLAY_RECEIVED.
     */
    private ProgressDialog waitingDialog = null;
    /**
     * Pending timeout for waitingDialog. A new Runnable is made on each showWaitingForAgreement,
     * so the old one must be removed by reference before it is replaced.
     */
    private Runnable agreementTimeoutTask = null;
    /**
     * One fixed Runnable for agreementDialog. Because it is the same instance every time,
     * handler.removeCallbacks can drop an earlier posting before a new 60 s countdown is posted,
     * so at most one copy is ever pending.
     */
    private final Runnable agreementDialogTimeout = this::onAgreementTimeout;
    /**
     * "Reply delayed, keep waiting?" dialog raised when agreementDialog times out. It is set to
     * null when answered or when the cancel reply finally arrives.
     */
    private MessageDialog cancelOrderDialog = null;
    /**
     * Counterpart of cancelOrderDialog for the price-confirmation wait. It is raised when
     * agreementTimeoutTask fires and closed by the price-confirmation reply.
     */
    private MessageDialog cancelOrderWaitDialog = null;
    /**
     * Created on the thread that builds the activity, so every postDelayed task runs on the UI
     * thread. onDestroy drops all pending tasks.
     */
    private final Handler handler = new Handler();
    /**
     * Last destination area id the driver typed. AREA_ID_CHANGED compares the id reported back
     * against it. 255 is the same value the receiver treats as "no destination area" in
     * TERMINAL_STATE_CHANGED.
     */
    private int destinationAreaId = 255;
    /**
     * Set when the driver submits an area id by hand, so that only the next AREA_ID_CHANGED reply
     * reports a failed manual change. It is cleared after that one reply.
     */
    private boolean areaIdRequested = false;
    /**
     * Set only after a destination area id was sent. It makes AREA_ID_CHANGED check the reply and
     * run order-flow step 4, then it is cleared.
     */
    private boolean destinationAreaIdRequested = false;
    /**
     * Open new-order dialog, if any. It is cleared by the dialog's dismiss listener, and the null
     * and isShowing checks keep repeated broadcasts from stacking a second copy.
     */
    private NewOrderDialog newOrderDialog = null;
    /**
     * Same role as newOrderDialog for the second (reservation) order.
     */
    private NewOrderDialog newReservationDialog = null;
    /**
     * Same role as newOrderDialog for the third (term reservation) order.
     */
    private TermReservationDialog newTermReservationDialog = null;
    /**
     * Kept so that onPause can close a zone-change notice left open.
     */
    private ZoneChangeDialog zoneDialog = null;
    /**
     * Makes checkTtsInstall act at most once per activity instance, even though both onCreate and
     * the voice-initialisation broadcast call it.
     */
    private boolean ttsChecked = false;

    /**
     * Carries the chain of steps after a taxi state change. Replies whose "action" extra is 1
     * continue it through checkTransactions, checkInvoices, checkOrderStatus or applyState.
     */
    private final StateChangeHandler stateHandler = new StateChangeHandler(this);
    /**
     * Carries the close-application chain started by showCloseApplicationDialog. Replies whose
     * "action" extra is 2 continue it through checkReceiptPayment, checkTransactions,
     * checkInvoices or finishClose.
     */
    private final CloseStateHandler secondStateHandler = new CloseStateHandler(this);

    /**
     * Backs out of a stalled wait for the dispatcher. onConnectionTimeout calls it with true, and
     * the NO button of the delayed-reply dialog calls it with false.
     */
    private void retryConnection(boolean retry) {
        // Only the retry path still has the restored wait dialog open; on the NO path
        // onAgreementTimeout has already dismissed it.
        if (retry && agreementDialog != null) {
            dismissAgreementDialog();
        }
        ActivityHelper.setOrientationLock(this, false);
        // The delayed-reply dialog that led here has just been answered, so the reference is
        // dropped and a later cancel reply does not try to dismiss it again.
        cancelOrderDialog = null;
        // When connected, the service is asked to pause the taximeter. Otherwise the wait dialog
        // comes back in restored mode, which reaches this method again through
        // onConnectionTimeout, and the disconnected error is stacked on top of it.
        if (ConnectivityChecks.isTerminalConnected())
            terminalServiceManager.getService().pauseTaximeterIfStopped();
        else {
            showAgreementWaitDialog(true);
            showDisconnectedError();
        }
    }

    /**
     * Runs 60 s after showAgreementWaitDialog. dismissAgreementDialog does not cancel this
     * callback, so the null check is what turns a timeout that fires after the reply arrived into
     * a no-op.
     */
    private void onAgreementTimeout() {
        if (agreementDialog != null) {
            dismissAgreementDialog();
            // Asks the driver whether to keep waiting. WAIT restarts the wait dialog and its 60 s
            // timer; NO goes to retryConnection(false).
            showOrderCancellationDelayed();
        }
    }

    private void showDisconnectedError() {
        MessageDialog messageDialog = new MessageDialog(this, getString(R.string.error), getString(R.string.terminal_disconnected_function_not_available));
        messageDialog.show();
    }

    /**
     * Shows a blocking error whose only way out is closing the app. It is used for rooted devices,
     * GPS off, mock locations, an empty list and a missing SMS permission.
     */
    private void showFatalError(int titleRes, int messageRes) {
        ActivityHelper.setOrientationLock(this, true);
        final MessageDialog dialog = new MessageDialog(MainActivity.this, getString(titleRes), getString(messageRes));
        dialog.setCancelable(false);
        // The three flags cleared here are the ones checkTerminalState turns into these same fatal
        // dialogs. Clearing them keeps a later resume from raising the error again while the app
        // closes.
        dialog.setPositiveButton(R.string.OK, (dialog1, which) -> {
            TaxiState.instance.setSynced(false);
            TaxiState.instance.setPaid(false);
            TaxiState.instance.setRouting(false);
            controller.notifyCloseApplicationIfAllowed();
        });
        // The service is disconnected before the dialog appears, so nothing further arrives from
        // the dispatcher while the driver reads the message.
        terminalServiceManager.getService().disconnect();
        dialog.show();
        TaxiState.instance.disconnect();
    }

    /**
     * Offers to install speech data once the speech engine has finished its own check. It returns
     * early until then and is called again on VOICE_NOTIFICATIONS_INITIALIZATION_COMPLETED.
     */
    private void checkTtsInstall() {
        if (ttsChecked || !SpeechEngine.getInstance().isFinished())
            return;
        ttsChecked = true;
        // Reads the activity-private preferences file from getPreferences, not the default shared
        // preferences used elsewhere in this class.
        if (!getPreferences(MODE_PRIVATE).getBoolean("AskAboutTts", false)) {
            // Nothing is offered when the engine can already speak.
            if(!SpeechEngine.getInstance().isSpeakable()) {
                final AskAboutTtsDialog dialog = new AskAboutTtsDialog(this, SpeechEngine.getInstance().isReady(), SpeechEngine.getInstance().isChecked(), false);
                dialog.setPositiveListener((dialog1, which) -> {
                    // When the engine is ready, only its voice data is missing, so the engine's
                    // install-data action is launched. Otherwise the store page of the speech
                    // package is opened.
                    if (SpeechEngine.getInstance().isReady()) {
                        Intent installIntent = new Intent();
                        installIntent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
                        startActivity(installIntent);
                    } else {
                        Intent installIntent2 = new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse("market://details?id=com.google.android.tts"));
                        startActivity(installIntent2);
                    }
                });
                // Declining stops the engine from trying to initialise again.
                dialog.setNegativeListener((dialog1, which) -> SpeechEngine.getInstance().setNeedsInit(false));
                dialog.show();
            }
        }
    }

    /**
     * Opens the left drawer if it is closed and closes it if it is open. The drawer lock modes set
     * in updateLayoutForState still decide whether swiping can open it.
     */
    private void toggleLeftMenu() {
        if (drawerLayout.isDrawerOpen(leftMenuFrame)) {
            drawerLayout.closeDrawer(leftMenuFrame);
        } else {
            drawerLayout.openDrawer(leftMenuFrame);
        }
    }

    /**
     * Makes the file that the camera writes a full-size photo into. The file sits in the app's
     * external "quanenor" folder and is named after the current time.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File storageDir = getQuanenorDirectory();
        // The result of mkdirs is not checked; if the folder still cannot be used, createTempFile
        // throws IOException and showTakePhotoDialog reports "failed_to_create_image_file".
        storageDir.mkdirs();
        // createTempFile adds random digits after the timestamp prefix, so two photos taken in the
        // same second still get different names.
        File image = File.createTempFile(timeStamp, ".jpg", storageDir);
        // The path is parked in TaxiState because onActivityResult for request 8 runs later,
        // possibly after the activity was recreated, and reads it back with getDestinationName.
        TaxiState.instance.withDestinationName(image.getAbsolutePath());

        String log = ">>>>>>>>>>>>>>>>>>>>>>>>>>>" + image.getAbsolutePath();

        return image;
    }

    /**
     * Offers the pending order to the driver with a countdown that counts from when the state was
     * last synced.
     */
    private void showNewOrderDialog() {
        TaxiState state = TaxiState.instance;
        final OrderType order = state.getPendingOrder();
        // With no pending order there is nothing to show, and a stale reference is dropped.
        if (order == null) {
            newOrderDialog = null;
            return;
        }
        // Guards against stacking a second copy when SHOW_NEW_ORDER_RECEIVED_DIALOG and
        // checkTerminalState both fire.
        if (newOrderDialog != null && newOrderDialog.isShowing()) {
            return;
        }
        // A sync time of zero means the countdown has no start yet, so nothing is shown.
        if (state.getLastSyncTime() == 0)
            return;

        // Remaining seconds = configured timeout minus seconds since the last sync. Example:
        // timeout 30, synced at uptime 500 s, now 512 s gives uptime 12 and dt 18.
        int dt = AppPreferences.getNewOrderDialogTimeout();

        int dt0 = dt;
        int uptime = (int) (DateUtils.uptimeSeconds() - state.getLastSyncTime());
        dt -= uptime;
        // dt can only exceed dt0 when the elapsed time is negative, that is when the stored sync
        // time lies ahead of the current uptime; then no dialog appears. When more than dt0
        // seconds have passed, dt is negative and is still handed to the dialog.
        if (dt > dt0) {
            return;
        }
        // Orientation stays locked while the driver decides. Accept, reject and timeout each
        // release it.
        ActivityHelper.setOrientationLock(this, true);
        newOrderDialog = new NewOrderDialog(this, order);
        newOrderDialog.setAcceptListener(() -> {
            ActivityHelper.setOrientationLock(MainActivity.this, false);
            // Accept sends onOrderDetails with the first flag true. The later booleans mark
            // reservation (false here) and term reservation (false), and the order id identifies
            // the order.
            terminalServiceManager.getService().onOrderDetails(true, false, 0, false, false, order.orderId, null);
        });
        newOrderDialog.setRejectListener(reasonCode -> {
            ActivityHelper.setOrientationLock(MainActivity.this, false);
            // Reject passes the "from" value of the chosen reason slot as the reason code.
            terminalServiceManager.getService().onOrderDetails(false, false, reasonCode.from, false, false, order.orderId, null);
        });
        newOrderDialog.setTimeoutListener(dt, () -> ActivityHelper.setOrientationLock(MainActivity.this, false));
        // Clearing the field on dismiss lets the next broadcast or resume build a fresh dialog.
        newOrderDialog.setOnDismissListener(dialog -> newOrderDialog = null);
        String log = "showNewOrderReceivedDialog newDialog timeout=" + dt;
        newOrderDialog.setCancelable(false);
        newOrderDialog.show();
    }

    /**
     * Returns the stored "BasicVersion" flag. If it was never stored, the default is true exactly
     * when no server address is configured.
     */
    private boolean loadBasicVersionFlag() {
        SharedPreferences prefs = getSharedPreferences("SharedPreferences_Display", MODE_PRIVATE);
        boolean value = prefs.getBoolean("BasicVersion", !hasServerConfigured());
        // On the first run the default is written back, together with a "set" marker. From then on
        // the stored value wins, even after a server is configured.
        if (!isBasicVersionSet()) {
            saveBasicVersionSet(true);
            saveBasicVersion(value);
        }
        return value;
    }

    /**
     * Tells the driver a reservation was set, or was cancelled by force with a reason. The reason
     * is appended after a blank line, and a voice note follows if enabled.
     */
    private void showReservationAccepted(final OrderType order, boolean accepted, boolean termReservationCancel, String orderStreet) {
        // Nothing is shown when the reservation was neither accepted nor cancelled by force.
        if (!accepted && !termReservationCancel) {
            return;
        }
        String title = getString(R.string.new_order_reservation_set);
        // A terminal setting picks between the short description of the pickup and its full
        // address.
        String msg = TerminalSettings.isOnlyStreetInReservedOrdersShown() ?
                order.getFromDescription() : order.getFromFullAddress();
        if (termReservationCancel && !TextUtils.isEmpty(orderStreet)) {
            msg = msg + "\n\n" + orderStreet;
        }
        MessageDialog messageDialog = new MessageDialog(this, title, msg);
        messageDialog.setPositiveButton(R.string.OK, (dialog, which) -> {

        });
        messageDialog.setContentBackground(R.drawable.background_error);
        messageDialog.show();
        // Voice output needs both the preference and a speakable engine. The speech is queued
        // through ActionQueue with the current time as the task's timestamp.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean enabled = preferences.getBoolean("pref_key_voice_notifications_new_order_reservation", false);
        if (enabled && SpeechEngine.getInstance().isSpeakable() && order != null) {
            QueueTask task = new QueueTask(System.currentTimeMillis());
            task.enqueue(new Utterance(1, order.getReservationSpeech(this)));
            ActionQueue.getInstance().enqueue(task);
        }
    }

    /**
     * True once loadBasicVersionFlag has stored the first-run default.
     */
    private boolean isBasicVersionSet() {
        SharedPreferences prefs = getSharedPreferences("SharedPreferences_Display", MODE_PRIVATE);
        boolean value = prefs.getBoolean("BasicVersionSet", false);
        return value;
    }

    /**
     * Same countdown scheme as showNewOrderDialog, applied to the second order and measured from
     * getLastUpdateMs. Reject always sends reason code 1 and marks the reply as a reservation.
     */
    private void showNewOrderReservationDialog() {
        TaxiState state = TaxiState.instance;
        final OrderType order = state.getSecondOrder();
        if (order == null) {
            newReservationDialog = null;
            return;
        }
        if (newReservationDialog != null && newReservationDialog.isShowing()) {
            return;
        }
        if (state.getLastUpdateMs() == 0)
            return;

        // Example: timeout 30, last update at uptime 200, now 230 gives dt 0. When the stored
        // value is ahead of the uptime, dt exceeds dt0 and nothing is shown.
        int dt = AppPreferences.getNewOrderDialogTimeout();

        int dt0 = dt;
        int uptime = (int) (DateUtils.uptimeSeconds() - state.getLastUpdateMs());
        dt -= uptime;
        if (dt > dt0) {
            return;
        }
        ActivityHelper.setOrientationLock(this, true);
        // The extra true argument builds the dialog in reservation form.
        newReservationDialog = new NewOrderDialog(this, order, true);
        newReservationDialog.setAcceptListener(() -> {
            ActivityHelper.setOrientationLock(MainActivity.this, false);
            // Accept sends the reservation flag (fourth boolean) as true so the service answers
            // the reservation and not the main order.
            terminalServiceManager.getService().onOrderDetails(true, false, 0, true, false, order.orderId, null);
        });
        newReservationDialog.setRejectListener(reasonCode -> {
            ActivityHelper.setOrientationLock(MainActivity.this, false);
            // Unlike the other two order dialogs, reservation rejects send a fixed reason code 1
            // instead of the chosen slot.
            terminalServiceManager.getService().onOrderDetails(false, false, 1, true, false, order.orderId, null);
        });
        newReservationDialog.setTimeoutListener(dt, () -> ActivityHelper.setOrientationLock(MainActivity.this, false));
        newReservationDialog.setOnDismissListener(dialog -> newReservationDialog = null);
        String log = "showNewOrderReservationReceivedDialog newDialog timeout=" + dt;
        newReservationDialog.setCancelable(false);
        newReservationDialog.show();
    }

    /**
     * Confirms a term reservation, or its forced cancellation with the reason after a blank line.
     * The short or full pickup text follows its own terminal setting.
     */
    private void showTermReservationAccepted(final OrderType order, boolean accepted, boolean forcefulCancel, String cancelReason) {
        if (!accepted && !forcefulCancel) {
            return;
        }
        String msg = TerminalSettings.isOnlyStreetInTermReservedOrdersShown() ?
                order.getFromDescription() : order.getFromFullAddress();
        if (forcefulCancel && !TextUtils.isEmpty(cancelReason)) {
            msg = msg + "\n\n" + cancelReason;
        }
        MessageDialog messageDialog = new MessageDialog(this, getString(R.string.new_order_term_reservation_set), msg);
        messageDialog.setPositiveButton(R.string.OK, (dialog, which) -> {

        });
        messageDialog.show();
    }

    /**
     * Offers the third (term reservation) order with a countdown measured from getLastPing, using
     * the same scheme as showNewOrderDialog.
     */
    private void showNewOrderTermReservationDialog() {
        TaxiState state = TaxiState.instance;
        final OrderType order = state.getThirdOrder();
        if (order == null) {
            newTermReservationDialog = null;
            return;
        }
        if (newTermReservationDialog != null && newTermReservationDialog.isShowing()) {
            return;
        }
        if (state.getLastPing() == 0)
            return;

        int dt = AppPreferences.getNewOrderDialogTimeout();

        int dt0 = dt;
        int uptime = (int) (DateUtils.uptimeSeconds() - state.getLastPing());
        dt -= uptime;
        if (dt > dt0) {
            return;
        }
        ActivityHelper.setOrientationLock(this, true);
        newTermReservationDialog = new TermReservationDialog(this, order);
        newTermReservationDialog.setConfirmListener(() -> {
            ActivityHelper.setOrientationLock(MainActivity.this, false);
            // Accepting needs a live connection; offline the driver gets an error and no reply is
            // sent. The dialog is still closed.
            if (ConnectivityChecks.isTerminalConnected())
                terminalServiceManager.getService().onOrderDetails(true, false, 0, false, true, order.orderId, order);
            else
                MyApplication.getInstance().showError(MainActivity.this.getString(R.string.no_data_connection_accept_order_term_reservation_error));
        });
        newTermReservationDialog.setRejectListener(reasonCode -> {
            ActivityHelper.setOrientationLock(MainActivity.this, false);
            // Rejects are sent without the connectivity check that confirm has.
            terminalServiceManager.getService().onOrderDetails(false, false, reasonCode.from, false, true, order.orderId, order);
        });
        newTermReservationDialog.setTimeout(dt, () -> ActivityHelper.setOrientationLock(MainActivity.this, false));
        newTermReservationDialog.setOnDismissListener(dialog -> newTermReservationDialog = null);
        String log = "showNewOrderTermReservationReceivedDialog newDialog timeout=" + dt;
        newTermReservationDialog.setCancelable(false);
        newTermReservationDialog.show();
    }

    /**
     * Closes the price-confirmation wait dialog and cancels its 60 s timer. The timer is removed
     * by reference because showWaitingForAgreement makes a new Runnable each time.
     */
    private void dismissAgreementWait() {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
            waitingDialog = null;
            ActivityHelper.setOrientationLock(this, false);
        }
        if (agreementTimeoutTask != null) {
            handler.removeCallbacks(agreementTimeoutTask);
            agreementTimeoutTask = null;
        }
    }

    /**
     * Shows what changed in an order once, then forgets it. The change set is read and cleared
     * from TaxiState before anything else, so a later resume or broadcast does not show it again.
     */
    private void showOrderChangedDialog() {
        TaxiState state = TaxiState.instance;
        final OrderTypeFilter orders = state.getTariffInfo();
        state.setTariffInfo(null);
        // Changes that do not include the active order are dropped without a dialog.
        if (orders == null || !orders.includeActive)
            return;
        String title;
        String message;
        // includeCompleted switches to the reservation wording and puts the order id into the
        // title.
        if (orders.includeCompleted) {
            title = getString(R.string.order_reservation_details_changed_title_common);
            message = getString(R.string.order_reservation_details_changed_message_common);

            if (orders.firstType != null && orders.secondType != null) {
                title = String.format(getString(R.string.order_reservation_details_changed_title), orders.firstType.orderId.orderId);
                // Each difference between the two order snapshots becomes one paragraph. If the
                // list is empty, the generic message stays.
                ArrayList<String> changelist = orders.firstType.getDifferences(this, orders.secondType);
                if (!changelist.isEmpty()) {
                    message = NavigationHelper.joinWithSeparator("\n\n", changelist);
                }
            }
        } else {
            title = getString(R.string.order_details_changed_title);
            message = getString(R.string.order_details_changed_message_common);

            if (orders.firstType != null && orders.secondType != null) {
                ArrayList<String> changelist = orders.firstType.getDifferences(this, orders.secondType);
                if (!changelist.isEmpty()) {
                    message = NavigationHelper.joinWithSeparator("\n\n", changelist);
                }
            }
        }
        MessageDialog messageDialog = new MessageDialog(this, title, message);
        // Confirming asks the broadcaster to stop the change sound.
        messageDialog.setPositiveButton(R.string.OK, (dialog, which) -> controller.notifyOrderDataModifiedStopSound());
        messageDialog.show();
    }

    /**
     * Closes the connecting dialog. With show_error set, it also warns about the configuration
     * when the connection ended up disconnected.
     */
    private void dismissConnectingDialog(boolean show_error) {
        if (connectingDialog != null) {
            connectingDialog.dismiss();
            connectingDialog = null;
            ActivityHelper.setOrientationLock(this, false);
            // The warning only appears if a connecting dialog was actually open, so repeated
            // dismiss broadcasts do not pile up warnings.
            if (show_error && TaxiState.instance.getConnectionState() == ConnectionState.Disconnected) {
                MessageDialog messageDialog = new MessageDialog(this, getString(R.string.error), getString(R.string.connection_error_check_configuration));
                messageDialog.show();
            }
        }
    }

    /**
     * Alerts the driver that another taxi pressed its panic button, with distance and description,
     * and offers to open that taxi on the map.
     */
    private void showPanicAppeal(final int taxiId, final double latitude, final double longitude, String taxiDescription) {
        // Id 0 means no taxi, and the terminal's own base number is this taxi, so neither case
        // raises an alert.
        if (taxiId == 0 || taxiId == TaxiState.instance.getBaseNumber())
            return;
        ActivityHelper.setOrientationLock(this, true);
        TaxiState state = TaxiState.instance;
        String message = "";

        // Distance is shown only when this taxi has a location and both reported coordinates are
        // non-zero. Example: 1,250 m apart gives "distance text + formatted 1,250 m + '. '" before
        // the description.
        if (state.getLocation() != null && latitude != 0 && longitude != 0) {
            Location taxiLocation = new Location("");
            taxiLocation.setLatitude(latitude);
            taxiLocation.setLongitude(longitude);
            String distanceString = DistanceFormatter.formatDistance(this, taxiLocation.distanceTo(state.getLocation()));
            message = getString(R.string.panic_button_taxi_distance) + distanceString + ". ";

        }
        if (taxiDescription != null && !taxiDescription.equals(""))
            message = message + taxiDescription;

        final MessageDialog messageDialog = new MessageDialog(this, String.format(getString(R.string.panic_button_appeal_dialog_title), String.valueOf(taxiId)), message);

        messageDialog.setContentBackground(R.drawable.background_error);
        messageDialog.setCancelable(true);
        messageDialog.setPositiveButton(R.string.map, (dialog, which) -> {
            ActivityHelper.setOrientationLock(MainActivity.this, false);
            // The map is opened in panic mode with state 0.
            openTaxiMap(taxiId, latitude, longitude, 0, true);
        });
        messageDialog.setNegativeButton(R.string.panic_button_appeal_dialog_cancel, (dialog, which) -> {
            ActivityHelper.setOrientationLock(MainActivity.this, false);
            dialog.dismiss();
        });
        // Also unlocks on back or outside taps, since the dialog is cancelable and neither button
        // runs then.
        messageDialog.setOnDismissListener(dialog -> ActivityHelper.setOrientationLock(MainActivity.this, false));
        messageDialog.show();
    }

    /**
     * Closes the geocoding progress dialog. Unlike dismissConnectingDialog, it warns about the
     * configuration whenever the state is disconnected, with no flag to suppress it.
     */
    private void dismissGeocodingDialog() {
        if (geocodingDialog != null) {
            geocodingDialog.dismiss();
            geocodingDialog = null;
            ActivityHelper.setOrientationLock(this, false);
            if (TaxiState.instance.getConnectionState() == ConnectionState.Disconnected) {
                MessageDialog messageDialog = new MessageDialog(this, getString(R.string.error), getString(R.string.connection_error_check_configuration));
                messageDialog.show();
            }
        }
    }

    /**
     * Closes the restored or plain agreement wait dialog and unlocks orientation. Its 60 s timeout
     * may still fire later, and onAgreementTimeout then ignores it.
     */
    private void dismissAgreementDialog() {
        if (agreementDialog != null) {
            agreementDialog.dismiss();
            agreementDialog = null;
            ActivityHelper.setOrientationLock(this, false);
        }
    }

    /**
     * Hides the status bar on this activity's window.
     */
    private void hideStatusBar() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Copies the basic-version flag into TaxiState's tracking flag. Tracking decides between the
     * simple and full home screens and hides the bottom buttons and menus.
     */
    private void applyBasicVersion() {
        TaxiState.instance.setTracking(loadBasicVersionFlag());
    }

    /**
     * Shows the price-confirmation wait dialog and (re)arms its 60 s timeout. When the timer fires
     * with the dialog still up, the dialog is closed and the driver is asked whether to keep
     * waiting.
     */
    private void showWaitingForAgreement() {
        ActivityHelper.setOrientationLock(this, true);
        // Replaces a dialog already on screen rather than stacking a second one.
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }
        waitingDialog = new ProgressDialog(this);
        waitingDialog.setMessage(getString(R.string.watting_for_agreement));
        waitingDialog.setCancelable(false);
        waitingDialog.show();
        // Cancels the previous timer before making a new one, so an old timeout cannot fire after
        // a restart.
        if (agreementTimeoutTask != null) {
            handler.removeCallbacks(agreementTimeoutTask);
        }
        agreementTimeoutTask = new Runnable() {
            @Override
            public void run() {
                // A reply arriving first has already nulled waitingDialog through
                // dismissAgreementWait, which keeps the keep-waiting question from appearing.
                if (waitingDialog != null) {
                    dismissAgreementWait();
                    showCancelOrderWait();
                }
            }
        };
        handler.postDelayed(agreementTimeoutTask, 60 * 1000);
    }

    /**
     * A server counts as configured when either the server IP or the websocket address preference
     * is non-empty.
     */
    private boolean hasServerConfigured() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String server_ip = prefs.getString("pref_key_server_ip", "");
        String ws_address = prefs.getString("pref_key_ws_address", "");

        return !server_ip.isEmpty() || !ws_address.isEmpty();
    }

    /**
     * Shows a non-cancelable "connecting" dialog, replacing any previous one, with orientation
     * locked until dismissConnectingDialog.
     */
    private void showConnectingDialog() {
        ActivityHelper.setOrientationLock(this, true);
        if (connectingDialog != null) {
            connectingDialog.dismiss();
        }
        connectingDialog = new ProgressDialog(this);
        connectingDialog.setMessage(getString(R.string.connecting));
        connectingDialog.setCancelable(false);
        connectingDialog.show();
    }

    /**
     * Asks the cash-register app whether its subscription is paid; the answer arrives as request
     * 7. If no app takes the intent, the cash-register advertisement check runs instead.
     */
    private void startCashRegisterCheck() {
        Intent intent = new Intent();
        intent.setAction("com.quanenor.cashregister.CHECK_IF_PAID");
        try {
            startActivityForResult(intent, 7);
        } catch (Exception e) {
            e.printStackTrace();
            checkCashRegisterDate();
        }
    }

    /**
     * Shows a message-less, non-cancelable progress dialog for geocoding, replacing a previous
     * one.
     */
    private void showGeocodingDialog() {
        ActivityHelper.setOrientationLock(this, true);
        if (geocodingDialog != null) {
            geocodingDialog.dismiss();
        }
        geocodingDialog = new ProgressDialog(this);
        geocodingDialog.setCancelable(false);
        geocodingDialog.show();
    }

    private void showAgreementWait() {
        showAgreementWaitDialog(false);
    }

    /**
     * Shows the agreement wait dialog and restarts its single 60 s timeout. In restored mode the
     * dialog also gets onConnectionTimeout as a callback, which goes through
     * retryConnection(true).
     */
    private void showAgreementWaitDialog(boolean isRestored) {
        ActivityHelper.setOrientationLock(this, true);
        if (agreementDialog != null) {
            agreementDialog.dismiss();
        }
        if (isRestored) {
            agreementDialog = new ProgressDialog(this, () -> onConnectionTimeout());
        } else {
            agreementDialog = new ProgressDialog(this);
        }
        agreementDialog.setMessage(getString(R.string.watting_for_agreement));
        agreementDialog.setCancelable(false);
        agreementDialog.show();
        // Removing before posting keeps at most one pending copy of the shared timeout Runnable.
        handler.removeCallbacks(agreementDialogTimeout);
        handler.postDelayed(agreementDialogTimeout, 60 * 1000);
    }

    /**
     * OK on the "cash register not paid" dialog asks the broadcaster to close the application.
     */
    private void onCashRegisterRetry(DialogInterface dialogInterface, int button) {
        controller.notifyCloseApplication(true, "", false);
    }

    /**
     * Shows a non-cancelable highlighted message; OK asks the service to clear its orders. It is
     * used for error type 2 from TaxiState and for SHOW_MESSAGE_BOX type 2.
     */
    public void showBlockingMessage(String msg) {
        final MessageDialog dialog = new MessageDialog(MainActivity.this, "", msg);
        dialog.setCancelable(false);
        dialog.highlight();
        dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                terminalServiceManager.getService().clearOrders();
            }
        });
        dialog.show();
    }

    /**
     * Same toggle as toggleLeftMenu for the order menu. The right menu button only calls it in
     * states 3 and 4.
     */
    private void toggleRightMenu() {
        if (drawerLayout.isDrawerOpen(rightMenuFrame)) {
            drawerLayout.closeDrawer(rightMenuFrame);
        } else {
            drawerLayout.openDrawer(rightMenuFrame);
        }
    }

    /**
     * WAIT on the delayed-reply dialog restarts the restored wait dialog with a fresh 60 s timer.
     */
    private void onWaitAgreementConfirmed(DialogInterface dialog, int which) {
        showAgreementWaitDialog(true);
        cancelOrderDialog = null;
    }

    /**
     * Opens the short-message composer unless the terminal is offline, or it is blocked and the
     * configuration says blocked terminals may not write.
     */
    public void showShortMessageDialog() {
        if (!ConnectivityChecks.isTerminalConnected()) {
            MessageDialog messageDialog = new MessageDialog(this, getString(R.string.error), getString(R.string.terminal_disconnected_function_not_available));
            messageDialog.show();
            return;
        }
        SharedPreferences preferences = getSharedPreferences("SharedPreferences_ConfigurationBundle", MODE_PRIVATE);
        String status = preferences.getString("EnableBlockWriteMessageIfStateBlocked", "false");
        // Any stored value other than the exact string "false" turns the block on.
        if (TaxiState.instance.isActive() && !status.equals("false")) {
            MessageDialog messageDialog = new MessageDialog(this, getString(R.string.error), getString(R.string.terminal_blocked_sending_messages_unavailable));
            messageDialog.show();
            return;
        }
        ShortMessageDialog dialog = new ShortMessageDialog(this);
        dialog.show();
    }

    /**
     * NO on the delayed-reply dialog stops waiting without closing a wait dialog; retryConnection
     * then pauses the taximeter or shows the offline error.
     */
    private void onCancelNoReconnect(DialogInterface dialog, int which) {
        retryConnection(false);
    }

    /**
     * Shared dismiss handler that releases the orientation lock.
     */
    private void onProgressDismissed(DialogInterface dialog) {
        ActivityHelper.setOrientationLock(this, false);
    }

    /**
     * Sends the payment-method choice with the taxi state. The active order's id is used when
     * there is one, otherwise a new empty OrderIDType.
     */
    private void sendDriverState(int state, int flags) {
        if (ConnectivityChecks.isTerminalConnected()) {
            TaxiState taxiState = TaxiState.instance;
            if (taxiState.getActiveOrder() != null)
                terminalServiceManager.getService().setOrderPaymentMethod(taxiState.getActiveOrder().orderId, flags, state);
            else
                terminalServiceManager.getService().setOrderPaymentMethod(new OrderIDType(), flags, state);
        } else {
            showDisconnectedDialog();
        }
    }

    /**
     * Callback given to the restored wait dialog; it retries with retry=true so that dialog is
     * closed first.
     */
    private void onConnectionTimeout() {
        retryConnection(true);
    }

    /**
     * Only a taximeter that is running and not yet paused is touched: the broadcaster gets
     * taximeter action 1 and the driver sees the paused notice. A stopped or already paused
     * taximeter is left alone.
     */
    private void pauseTaximeterIfStopped() {
        TaxiState state = TaxiState.instance;
        if (state.getTaximeter().isRunning && !state.getTaximeter().isPaused) {
            controller.notifyTaximeterAction(1);
            MyApplication.getInstance().showErrorRes(R.string.taximeter_paused);
        }
    }

    /**
     * Asks another installed terminal app for its configuration; the answer arrives as request 3.
     * If nothing takes the intent, the exception is printed and nothing else happens.
     */
    private void requestTerminalConfiguration() {
        Intent intent = new Intent();
        intent.setAction("com.taxi.GET_TERMINAL_CONFIGURATION");
        try {
            startActivityForResult(intent, 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks whether to keep waiting after the agreement wait timed out. The answer goes to
     * onWaitAgreementConfirmed or onCancelNoReconnect.
     */
    private void showOrderCancellationDelayed() {
        ActivityHelper.setOrientationLock(this, true);
        cancelOrderDialog = new MessageDialog(this, getString(R.string.order_cancellation_replay_delayed), getString(R.string.still_wait_req));
        cancelOrderDialog.setPositiveButton(R.string.WAIT, (dialog, which) -> onWaitAgreementConfirmed(dialog, which));
        cancelOrderDialog.setNegativeButton(R.string.NO, (dialog, which) -> onCancelNoReconnect(dialog, which));
        cancelOrderDialog.show();
    }

    /**
     * Pulls the small bitmap a camera app may put in the "data" extra and re-encodes it as a
     * full-quality JPEG. It returns null when there is none, which makes onActivityResult fall
     * back to the photo file.
     */
    private ByteArrayOutputStream extractCameraBitmap(Intent intent) {
        ByteArrayOutputStream stream = null;
        try {
            if (intent != null && intent.getExtras() != null && intent.getExtras().get("data") != null) {
                Bitmap bitmap = (Bitmap) intent.getExtras().get("data");
                if (bitmap != null) {
                    stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    // The bitmap is recycled as soon as its bytes are in the stream; only the
                    // stream is used afterwards.
                    bitmap.recycle();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stream;
    }

    /**
     * Turns an EXIF orientation into a matrix and returns a new upright bitmap, recycling the
     * input. Unknown or normal orientations return the input untouched. Running out of memory
     * returns null and leaves the input unrecycled, so the caller can keep it.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            // Mirror image: the x axis is flipped.
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {
                matrix.setScale(-1, 1);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_180: {
                matrix.setRotate(180);
                break;
            }
            // Flipped vertically: turning 180 and then mirroring horizontally gives the same
            // result as a vertical flip.
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: {
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            }
            // Transpose: turning 90 degrees clockwise and mirroring swaps the axes along the main
            // diagonal.
            case ExifInterface.ORIENTATION_TRANSPOSE: {
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_90: {
                matrix.setRotate(90);
                break;
            }
            // Transverse: turning 90 degrees counter-clockwise and mirroring swaps the axes along
            // the other diagonal.
            case ExifInterface.ORIENTATION_TRANSVERSE: {
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_270: {
                matrix.setRotate(-90);
                break;
            }
            default: {
                return bitmap;
            }
        }
        try {
            // Filtering is on, so rotated pixels are smoothed. Width and height swap for the 90
            // and 270 cases, e.g. 1200x900 becomes 900x1200.
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            return rotated;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a compact JPEG from the photo file: 30 % of each side, upright by EXIF, quality 50.
     * Any failure deletes the file and returns null.
     */
    private ByteArrayOutputStream loadScaledPhoto(String imagePath) {
        ByteArrayOutputStream stream = null;
        try {
            // decodeFile gives null for a missing or unreadable file. The getWidth call below then
            // throws, and the catch block deletes the file.
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

            ExifInterface ei = new ExifInterface(imagePath);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            // Integer math on each side: a 4000x3000 photo becomes 1200x900, and 333x250 becomes
            // 99x75.
            Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 30 / 100, bitmap.getHeight() * 30 / 100,
                    true);
            bitmap = thumbnail;

            // keep the unrotated thumbnail if rotation ran out of memory
            Bitmap rotated = rotateBitmap(bitmap, orientation);
            if (rotated != null) {
                bitmap = rotated;
            }

            // Quality 50 keeps the upload small. The bitmap is recycled once encoded.
            stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
            bitmap.recycle();
        } catch (Exception e) {
            // Any failure deletes the photo file, so a broken capture leaves nothing behind, and
            // returns null so onActivityResult reports that no photo was obtained.
            String log = "tryGetStreamFromPath Exception: " + e.getMessage();
            e.printStackTrace();
            PhotoCapture.getInstance().deleteFile(imagePath);
            return null;
        }

        return stream;
    }

    /**
     * The bottom buttons, both left and right, show only when tracking is off and the taxi status
     * is non-zero. The null checks allow layouts that lack some of these views.
     */
    private void updateButtonsVisibility() {
        final TaxiState state = TaxiState.instance;
        int visibility = View.GONE;
        if (!state.isTracking() && state.getTaxiStatus() != 0) {
            visibility = View.VISIBLE;
        }
        if (buttonsLayout != null) {
            buttonsLayout.setVisibility(visibility);
        }
        if (leftButtons != null) {
            leftButtons.setVisibility(visibility);
        }
        if (rightButtons != null) {
            rightButtons.setVisibility(visibility);
        }
    }

    /**
     * Uploads the photo in the background. On success the broadcaster gets a download URL built
     * from the communication server and the returned file name; on failure it gets
     * "failed_to_upload_photo". Either way the local file is deleted.
     */
    private void uploadPicture(final String picturePath) {
        String log = "Send picture:" + picturePath;
        new PictureUploadTask(picturePath, new PictureUploadTask.PictureUploadListener() {
            @Override
            public void onFinished(String result) {
                // Built from the application context rather than this activity, so it works even
                // if the callback runs after the activity is gone.
                final TerminalBroadcaster controller = new TerminalBroadcaster(MyApplication.getInstance().getApplicationContext());
                // A null or empty result counts as a failed upload.
                if (result != null && !result.equals("")) {
                    String pictureUrl = "http://" + AppPreferences.getCommunicationServer() + "/download-picture?fileName=" + result;
                    controller.notifyPictureTaken(pictureUrl, true);
                } else {
                    MyApplication.getInstance().showErrorRes(R.string.failed_to_send_photo);
                    controller.notifyPictureTaken("failed_to_upload_photo", true);
                }

                PhotoCapture.getInstance().deleteFile(picturePath);
            }

            @Override
            public void onStart() {
            }
        }).execute();
    }

    /**
     * Replays state that may have changed while the activity was not listening. onResume (when the
     * service is bound) and onConnected both call it. Each pending flag opens its dialog, and most
     * of those dialogs clear their own flag.
     */
    private void checkTerminalState() {
        final TaxiState state = TaxiState.instance;

        ConnectionState conn = state.getConnectionState();

        // Any settled connection state closes a stale connecting dialog, with the configuration
        // warning if it ended disconnected.
        if (conn == ConnectionState.Disconnected || conn == ConnectionState.Connected)
            dismissConnectingDialog(true);

        // Only one fatal error is raised, in this order of priority; showFatalError clears all
        // three flags once OK is pressed.
        if (state.isRouting()) {
            showFatalError(R.string.error, R.string.rooted_device_force_close_application);
        } else if (state.isSynced()) {
            showFatalError(R.string.error, R.string.gps_off_dialog_message);
        } else if (state.isPaid()) {
            showFatalError(R.string.error, R.string.gps_fake_location_enabled_open_settings);
        }

        // A pending order is only offered while no order is active.
        if (state.getPendingOrder() != null && state.getActiveOrder() == null) {
            showNewOrderDialog();
        }
        if (state.getSecondOrder() != null) {
            showNewOrderReservationDialog();
        }
        if (state.getThirdOrder() != null) {
            showNewOrderTermReservationDialog();
        }
        // Error code 2 is blocking, 0 is a plain message, anything else is highlighted. The error
        // is then cleared so the next resume does not repeat it.
        if (state.getErrorMessage() != null) {
            int error_code = state.getErrorCode();
            String msg = state.getErrorMessage();
            if (error_code == 2) {
                showBlockingMessage(msg);
            } else if (error_code == 0) {
                showMessageBox(msg, false);
            } else {
                showMessageBox(msg, true);
            }
            state.setErrorInfo(null, 0);
        }
        // These three flags are cleared by the dialogs themselves (setCarVisible, setNavigating,
        // setSetPriceRequested), which keeps them from reopening on the next resume.
        if (state.isCarVisible()) {
            showWhenEndDialog();
        }
        if (state.isNavigating()) {
            showWhenPickupDialog();
        }
        if (state.isSetPriceRequested()) {
            showSetOrderPriceDialog();
        }
        // showStillAtWork clears alertPending and uses the stored priority level as its countdown.
        if (state.isAlertPending()) {
            showStillAtWork(state.getPriorityLevel());
        }
        // showOrderChangedDialog reads and clears the stored change set.
        if (state.getTariffInfo() != null) {
            showOrderChangedDialog();
        }
    }

    /**
     * After a receipt is made, optionally texts its PDF link to the customer, then offers to
     * switch the taxi to state 2.
     */
    private void showReceiptStateDialog(Receipt receipt) {
        // ReceiptHelper decides whether the receipt can go out by SMS. The server is asked to send
        // it, and true lets the phone send it if the server fails.
        if (ReceiptHelper.isDeliverable(receipt)) {
            String message = getString(R.string.your_receipt) + " " + receipt.getPdfUrl();
            controller.notifyServerSendSms(receipt.getCustomerPhoneNumber(), message, true);
        }

        final String state_name = StateResources.getStateName(2, this);
        MessageDialog messageDialog = new MessageDialog(this, getString(R.string.terminal_state_dialog_header), String.format(getString(R.string.terminal_state_dialog_message), state_name), StateResources.getStateSelector(2));
        messageDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming runs state 2 through stateHandler. Either button releases the lock
                // taken before the receipt summary was shown.
                stateHandler.setState(2);
                ActivityHelper.setOrientationLock(MainActivity.this, false);
            }
        });
        messageDialog.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityHelper.setOrientationLock(MainActivity.this, false);
            }
        });
        messageDialog.show();
    }

    /**
     * Shows the log bar only when the taxi status is non-zero and the stored pin code is neither
     * null nor "HomeFrag".
     */
    private void updateLogBar() {
        if (logBarFragment == null)
            return;

        TaxiState state = TaxiState.instance;

        if (state.getTaxiStatus() != 0 && state.getPinCode() != null && !state.getPinCode().equals("HomeFrag")) {
            logBarFragment.logVisibilityChange(View.VISIBLE);
        } else {
            logBarFragment.logVisibilityChange(View.GONE);
        }
    }

    /**
     * Forwards a server SMS request to the service; nothing happens while the service is not
     * bound.
     */
    private void sendServerSms(String number, String body, boolean sendByPhoneIfServerFailed) {
        ConnectionCallbacks connectionCallbacks = getTerminalService();

        if (connectionCallbacks != null) {
            connectionCallbacks.sendSms(number, body, sendByPhoneIfServerFailed);
        }
    }

    /**
     * Opens the dialog for one step of the configured order flow. Step numbers match the
     * executeStep numbers the dialogs mark when answered: 1 travel time, 2 bell, 3 customer in
     * car, 4 destination area, 5 time to free, 6 state 3, 7 price, 8 state 2. Unknown steps do
     * nothing.
     */
    private void runOrderFlowStep(int step) {
        switch (step) {
            case 1:
                // Step 1 reads the active order's id, so it assumes an order is active.
                showTravelTimeDialog(TaxiState.instance.getActiveOrder().orderId);
                break;
            case 2:
                showBellWithSkip();
                break;
            case 3:
                showCustomerInCarDialog(TaxiState.instance.getActiveOrderId());
                break;
            case 4:
                showDestinationAreaDialog();
                break;
            case 5:
                showNoCustomerDialog();
                break;
            case 6:
                showStateDialog(3, true);
                break;
            case 7:
                // Order code 0 means the price reply continues neither state handler.
                showPaymentByCashDialog(0);
                break;
            case 8:
                showStateDialog(2, true);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the basic-version flag with a synchronous commit and mirrors it into TaxiState's
     * tracking flag.
     */
    private void saveBasicVersion(boolean value) {
        SharedPreferences prefs = getSharedPreferences("SharedPreferences_Display", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("BasicVersion", value);
        editor.commit();
        TaxiState.instance.setTracking(value);
    }

    /**
     * Re-applies the parts of the layout that depend on taxi status and tracking: buttons, drawer
     * locks, log bar and the areas button.
     */
    private void updateLayoutForState(int status) {
        leftMenuButton.setVisibility(View.VISIBLE);

        updateButtonsVisibility();

        // Lock mode 0 unlocks and 1 keeps the drawer closed. The order menu opens only in states 3
        // and 4 with tracking off; e.g. status 2 keeps it shut.
        if (status != 0 && !TaxiState.instance.isTracking() && (status == 4 || status == 3)) {
            drawerLayout.setDrawerLockMode(0, rightMenuFrame);
        } else {
            drawerLayout.setDrawerLockMode(1, rightMenuFrame);
        }

        // The left menu opens for any non-zero status while tracking is off.
        if (status != 0 && !TaxiState.instance.isTracking())
            drawerLayout.setDrawerLockMode(0, leftMenuFrame);
        else
            drawerLayout.setDrawerLockMode(1, leftMenuFrame);

        updateLogBar();

        // With areas turned off in the terminal, the button stays only if it has been switched to
        // open the map instead.
        if (TerminalSettings.isAreasInTerminalDisabled()) {
            if(TerminalSettings.isAreaToMapButtonSwitchEnabled()){
                areasButton.setVisibility(View.VISIBLE);
            } else {
                areasButton.setVisibility(View.GONE);
            }
        } else {
            areasButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Records that the first-run basic-version default has been stored.
     */
    private void saveBasicVersionSet(boolean value) {
        SharedPreferences prefs = getSharedPreferences("SharedPreferences_Display", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("BasicVersionSet", value);
        editor.commit();
    }

    // Shrinks the drawer edge catch areas to three quarters of the left drawer's edge size
    private void widenDrawerEdges() {
        // Reaches the DrawerLayout's private drag helpers by reflection. If any field is missing,
        // the exception is swallowed and the sizes stay as they were, or only the left one
        // changes.
        try {
            final Field dragger = drawerLayout.getClass().getDeclaredField("mLeftDragger");
            dragger.setAccessible(true);
            final androidx.customview.widget.ViewDragHelper leftDragger =
                    (androidx.customview.widget.ViewDragHelper) dragger.get(drawerLayout);

            final Field edgeSize = leftDragger.getClass().getDeclaredField("mEdgeSize");
            edgeSize.setAccessible(true);

            // The left size is read before it is changed, so the right drawer is based on the same
            // original value. Example: 20 px gives 15 px on both sides.
            final int width = edgeSize.getInt(leftDragger);
            edgeSize.setInt(leftDragger, (int) (0.75 * edgeSize.getInt(leftDragger)));

            final Field dragger2 = drawerLayout.getClass().getDeclaredField("mRightDragger");
            dragger2.setAccessible(true);
            final androidx.customview.widget.ViewDragHelper rightDragger =
                    (androidx.customview.widget.ViewDragHelper) dragger2.get(drawerLayout);

            final Field edgeSize2 = rightDragger.getClass().getDeclaredField("mEdgeSize");
            edgeSize2.setAccessible(true);

            edgeSize2.setInt(rightDragger, (int) (0.75 * width));
        } catch (Exception ignored) {
        }
    }

    /**
     * Makes both drawers 90 % of the screen width, e.g. 1080 px gives 972 px.
     */
    private void resizeDrawerMenus() {
        double width = getResources().getDisplayMetrics().widthPixels;
        final int fixedWidth = (int) (width * 0.90);

        DrawerLayout.LayoutParams params1 =
                (DrawerLayout.LayoutParams) leftMenuFrame.getLayoutParams();
        params1.width = fixedWidth;
        leftMenuFrame.setLayoutParams(params1);

        DrawerLayout.LayoutParams params2 =
                (DrawerLayout.LayoutParams) rightMenuFrame.getLayoutParams();
        params2.width = fixedWidth;
        rightMenuFrame.setLayoutParams(params2);
    }

    /**
     * Asks for the car mileage at most once per day, and only when the one-shot sound flag is set.
     * The flag is cleared first so the question comes at most once per raise.
     */
    private void checkDailyReset() {
        TaxiState state = TaxiState.instance;

        if (!state.isSoundOn()) {
            return;
        }
        state.setSoundOn(false);

        Date lastReset = AppPreferences.getLastCarMileageSetDate();
        Date current = new Date();
        // Compares calendar day, month and year, not elapsed time. A last entry at 23:50 and a
        // check at 00:10 the next day counts as a new day and asks again.
        if (!(lastReset.getYear() == current.getYear()
                && lastReset.getMonth() == current.getMonth()
                && lastReset.getDate() == current.getDate())) {
            // Order code 0 means neither state handler continues after the answer.
            showCarMileageDialog(0);
        }
    }

    /**
     * Lets the driver pick among several drivers on the base. A single driver needs no choice.
     */
    private void showVehicleChooser(boolean onRestore) {
        TaxiState state = TaxiState.instance;
        if (state.getBaseInfo().drivers.size() <= 1) {
            return;
        }
        // Outside a restore the one-shot vibrate flag must be set. It is cleared on both paths, so
        // the chooser appears at most once per raise.
        if (!state.isVibrateOn() && !onRestore) {
            return;
        }
        state.setVibrateOn(false);

        if (ConnectivityChecks.isTerminalConnected()) {
            ActivityHelper.setOrientationLock(this, true);
            SelectDriverDialog dialog = new SelectDriverDialog(MainActivity.this);
            dialog.setDrivers(state.getBaseInfo().drivers);
            dialog.setCallback(new SelectDriverDialog.DriverSelectListener() {
                @Override
                public void onDriverSelected(int number) {
                    terminalServiceManager.getService().setDriver(number);
                }

                @Override
                public void onCancel() {
                    // Cancelling asks to close the application, since no driver was chosen.
                    closeDrawerPrompt();
                }
            });
            dialog.setOnDismissListener((dialog2) -> onProgressDismissed(dialog2));
            dialog.show();
        } else {
            showDisconnectedDialog();
        }
    }

    /**
     * Asks whether to keep waiting after the price-confirmation timer ran out. WAIT restarts the
     * wait and its timer. NO asks the service for new messages when connected; offline it restarts
     * the wait and shows the offline error.
     */
    private void showCancelOrderWait() {
        ActivityHelper.setOrientationLock(this, true);
        cancelOrderWaitDialog = new MessageDialog(this, getString(R.string.order_cancellation_replay_delayed), getString(R.string.still_wait_req));
        cancelOrderWaitDialog.setPositiveButton(R.string.WAIT, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showWaitingForAgreement();
                cancelOrderWaitDialog = null;
            }
        });
        cancelOrderWaitDialog.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityHelper.setOrientationLock(MainActivity.this, false);
                cancelOrderWaitDialog = null;
                if (ConnectivityChecks.isTerminalConnected())
                    terminalServiceManager.getService().onNewMessages();
                else {
                    showWaitingForAgreement();
                    showDisconnectedError();
                }
            }
        });
        cancelOrderWaitDialog.show();
    }

    /**
     * Shows the car details once per raise of the dispatch-allowed flag, which is cleared before
     * any other check. Confirming may go on to the daily mileage question.
     */
    private void showCarDetailsIfNeeded() {
        TaxiState state = TaxiState.instance;
        if (!state.isDispatchAllowed()) {
            return;
        }
        state.setDispatchAllowed(false);
        TaxiBaseInfoType baseInfo = state.getBaseInfo();
        if (baseInfo == null) {
            return;
        }
        String text = baseInfo.getDetailsText(this);
        // Empty details skip the dialog and, with it, the chained mileage check.
        if (text == null || text.isEmpty()) {
            return;
        }
        MessageDialog dialog = new MessageDialog(this, getString(R.string.car_details), text);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (AppPreferences.isShowAskForCarMileageDialog()) {
                    checkDailyReset();
                }
            }
        });
        dialog.show();
    }

    public void showBlockedTaxiList() {
        // Content is chosen by a fragment name string known to CenterFragment; each menu action
        // also closes both drawers.
        centerFragment.setContent("BlockedTaxiListFrag");
        refreshDrawers();
    }

    /**
     * Shows a passenger's confirmation code request. Confirming sends the passenger via with the
     * active order's id, so an active order is expected.
     */
    public void showConfirmCodeDialog(ViaPassengerType viaPassenger, double distance, long time) {
        ActivityHelper.setOrientationLock(this, true);
        CustomerConfirmDialog dialog = new CustomerConfirmDialog(MainActivity.this, viaPassenger, distance, time);
        dialog.setCancelable(false);
        dialog.setCallback(new CustomerConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(ViaPassengerType passenger) {
                ActivityHelper.setOrientationLock(MainActivity.this, false);
                getTerminalService().onPassengerVia(TaxiState.instance.getActiveOrder().orderId, passenger);
            }

            @Override
            public void onCancel() {
                ActivityHelper.setOrientationLock(MainActivity.this, false);
            }
        });
        dialog.show();
    }

    @Override
    public void showMessageView() {
        centerFragment.setContent("MessageViewFrag");
        refreshDrawers();
    }

    /**
     * Transfers the active order either to a typed taxi number or, when typing is disabled, back
     * to the dispatcher as taxi 0. Both start the agreement wait.
     */
    public void showTransferOrder() {
        if (ConnectivityChecks.isTerminalConnected()) {
            if (TerminalSettings.isTransferOrderTaxiEnterEnabled()) {
                TaxiNumberDialog dialog = new TaxiNumberDialog(MainActivity.this, getString(R.string.enter_taxi_id));
                dialog.setListener(new TaxiNumberDialog.TaxiSelectionListener() {
                    @Override
                    public void onSelected(String taxiId) {
                        if (!ConnectivityChecks.isTerminalConnected()) {
                            showDisconnectedDialog();
                            return;
                        }
                        refreshDrawers();
                        try {
                            // Text that is not a whole number throws here and is only printed; no
                            // transfer is sent and no wait dialog opens.
                            int number = Integer.parseInt(taxiId);
                            refreshDrawers();
                            terminalServiceManager.getService().setTaxiId(number);
                            showAgreementWait();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                dialog.show();
            } else {
                MessageDialog msgDialog = new MessageDialog(this, getString(R.string.transfer_order),
                        getString(R.string.transfer_order_question));
                msgDialog.setTitleBackground(R.color.brown);
                msgDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        refreshDrawers();
                        terminalServiceManager.getService().setTaxiId(0);
                        showAgreementWait();
                    }
                });
                msgDialog.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                msgDialog.show();
            }
        } else {
            showDisconnectedDialog();
        }

    }

    /**
     * In the mode that this terminal setting enables, the cash-register check runs 5 s later.
     * onDestroy drops it if the activity goes away first.
     */
    public void scheduleTaxiStartup() {
        if (TerminalSettings.isAreasInZtpModeEnabled()) {
            handler.postDelayed(() -> startCashRegisterCheck(), 5000);
        }
    }

    /**
     * Asks for the car mileage in km (six digits, cancelable per preference) and sends it with the
     * active order id. The order code 1 or 2 routes a cancel to the matching state handler.
     */
    public void showCarMileageDialog(final int order) {
        final boolean isCancelable = AppPreferences.isCarMileageDialogCancelable();
        EnterNumberDialog dlg = new EnterNumberDialog(MainActivity.this, getString(R.string.car_mileage), getString(R.string.car_mileage), "km", 6, isCancelable);
        dlg.setListener(new EnterNumberDialog.NumberEntryListener() {
            @Override
            public void onNumberEntered(String num) {
                try {
                    int number = Integer.parseInt(num);
                    // The value is clamped to 0..1,000,000: "-5" sends 0, "1200000" sends
                    // 1,000,000. Text that cannot be parsed, including values past int range,
                    // sends 0 from the catch block.
                    if (number < 0)
                        number = 0;
                    else if (number > 1000000)
                        number = 1000000;
                    terminalServiceManager.getService().setCarMileage(number, TaxiState.instance.getActiveOrderId(), order);
                } catch (Exception e) {
                    terminalServiceManager.getService().setCarMileage(0, TaxiState.instance.getActiveOrderId(), order);
                }
            }

            @Override
            public void onCancel() {
                if (order == 1) {
                    stateHandler.checkOrderStatus();
                } else if (order == 2) {
                    secondStateHandler.checkInvoices();
                }
            }
        });
        dlg.show();
    }

    /**
     * Shows the cash-register advertisement again once the configured number of days has passed
     * since it was last shown.
     */
    public void checkCashRegisterDate() {
        if (TerminalSettings.hasCashRegisterAdvertisement()) {
            // The last-shown time is stored in seconds and multiplied by 1000 for Date. Example:
            // shown at day D with a 7-day gap, it shows again on the first check after day D+7.
            Date nextShowDate = DateUtils.addDays(new Date(AppPreferences.getCashRegisterAdvertiseLastShowDate() * 1000L),
                    TerminalSettings.getCashRegisterAdvertiseAfterDays());

            if (nextShowDate.before(DateUtils.currentServerTime())) {
                showCashRegisterAdvertise();
                // The new time is stored in seconds, using the server clock to match the
                // comparison above.
                AppPreferences.setCashRegisterAdvertiseLastShowDate((int) (DateUtils.currentServerTime().getTime() / 1000));
            }
        }
    }

    public void showCashRegisterAdvertise() {
        (new CashRegisterAdvertiseDialog(this)).show();
    }

    /**
     * Lets the driver enter a new taxi order address. The fields are handed to the service
     * unchanged.
     */
    public void showAddOrderDialog() {
        ActivityHelper.setOrientationLock(this, true);
        OrderTaxiDialog dialog = new OrderTaxiDialog(this);
        dialog.setCancelable(false);
        dialog.setListener(new OrderTaxiDialog.OrderTaxiListener() {
            @Override
            public void onOrderSubmitted(String street, String houseNumber, String city, double latitude, double longitude, String note, String phone) {
                ActivityHelper.setOrientationLock(MainActivity.this, false);
                getTerminalService().setOrderAddress(street, houseNumber, city, latitude, longitude, note, phone);
            }

            @Override
            public void onCancel() {
                ActivityHelper.setOrientationLock(MainActivity.this, false);
            }
        });
        dialog.show();
    }

    /**
     * Asks the broadcaster to close the application if that is allowed.
     */
    public void closeDrawerPrompt() {
        controller.notifyCloseApplicationIfAllowed();
    }

    /**
     * Non-cancelable dialog with a title; urgent ones are highlighted.
     */
    public void showMessage(String title, String message, boolean urgent) {
        MessageDialog dialog = new MessageDialog(this, title, message);
        dialog.setCancelable(false);
        if (urgent) {
            dialog.highlight();
        }
        dialog.show();
    }

    /**
     * Asks how long until the taxi is free when no customer appeared. Order-flow step 5 is marked
     * before the value is sent.
     */
    public void showNoCustomerDialog() {
        EnterTimeToFreeDialog dialog = new EnterTimeToFreeDialog(this);
        dialog.setListener(new EnterTimeToFreeDialog.TimeToFreeListener() {
            @Override
            public void onConfirm(String value) {
                if (ConnectivityChecks.isTerminalConnected()) {
                    refreshDrawers();
                    try {
                        // Non-numeric text throws and is only printed; neither the step nor the
                        // request is sent.
                        int number = Integer.parseInt(value);
                        TaxiState.instance.getSettings().executeStep(5, false);
                        terminalServiceManager.getService().setTimeToFree(number);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    showDisconnectedDialog();
                }
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show();
    }

    /**
     * Confirms a "no customer" report, then waits for the dispatcher's answer in the restored wait
     * dialog.
     */
    public void confirmNoCustomer() {
        if (ConnectivityChecks.isTerminalConnected()) {
            MessageDialog dialog = new MessageDialog(this, getString(R.string.orders_closed_no_customer),
                    getString(R.string.no_customer_question));
            dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    refreshDrawers();
                    terminalServiceManager.getService().reportNoCustomer();
                    showAgreementWaitDialog(true);
                }
            });
            dialog.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.show();
        } else {
            showDisconnectedDialog();
        }
    }

    /**
     * Returns the bound service, or null before binding completes. Many callers use it without a
     * null check.
     */
    public ConnectionCallbacks getTerminalService() {
        return terminalServiceManager.getService();
    }

    /**
     * Folder for photos: "quanenor" inside the app's external files directory.
     */
    public File getQuanenorDirectory() {
        return new File(getExternalFilesDir(null), "quanenor");
    }

    /**
     * Opens the configured invoice form link in a browser, if one is set and something can open
     * it.
     */
    public void showInvoiceForm() {
        SharedPreferences preferences = getSharedPreferences("SharedPreferences_ConfigurationBundle", MODE_PRIVATE);
        String link = preferences.getString("InvoiceFormLink", "");
        if (!link.isEmpty()) {
            String l = "Start Invoice Form from link:" + link;
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            if (browserIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(browserIntent);
            } else {
                MyApplication.getInstance().showErrorRes(R.string.unknown_error);
            }
        }
    }

    /**
     * Closes the generic progress dialog. The finally block clears the field and unlocks
     * orientation even if dismiss throws, for example when the window is already gone.
     */
    public void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ignored) {
        } finally {
            progressDialog = null;
            ActivityHelper.setOrientationLock(this, false);
        }
    }

    public void showInstructionView() {
        centerFragment.setContent("InstructionViewFrag");
        refreshDrawers();
    }

    public void showHistoryView() {
        centerFragment.setContent("HistoryViewFrag");
        refreshDrawers();
    }

    @Override
    public void showDashboardView() {
        centerFragment.setContent("DashboardViewFrag");
        refreshDrawers();
    }

    /**
     * Lets the driver choose a payment method and sends it with the given state through
     * sendDriverState.
     */
    public void showDriverStateDialog(int state) {
        PaymentMethodDialog dialog = new PaymentMethodDialog(this);
        dialog.setPaymentListener(selection -> sendDriverState(state, selection));
        dialog.show();
    }

    /**
     * Confirms ringing the customer's bell. Order-flow step 2 is marked before the request goes
     * out.
     */
    public void showBellDialog() {
        if (ConnectivityChecks.isTerminalConnected()) {
            MessageDialog dialog = new MessageDialog(this, AppPreferences.getBellLabel(), getString(R.string.bell_dialog_message));
            dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    refreshDrawers();
                    TaxiState.instance.getSettings().executeStep(2, false);
                    getTerminalService().ringBell();
                }
            });
            dialog.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.show();
        } else {
            showDisconnectedError();
        }
    }

    /**
     * Shows a payment code with a looping alarm sound and offers to open the payment link. It
     * clears the same alertPending flag as showStillAtWork.
     */
    public void showPaymentLink(double amount, String code, final String link) {
        ActivityHelper.setOrientationLock(this, true);
        TaxiState.instance.setAlertPending(false);
        String message = getString(R.string.payment_msg1) + " " + code + "\n";
        String fullMessage = message + getString(R.string.payment_msg2);
        MessageDialog dialog = new MessageDialog(this, getString(R.string.payment_title), fullMessage);
        dialog.setCancelable(true);
        dialog.highlight();
        dialog.setLoopSound(true);
        dialog.setWindowMode(SoundPlayer.NotificationEvent.ALARM);
        dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // A missing browser only prints the exception; the dialog has already been
                // answered.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });
        dialog.show();
    }

    public void showPaymentByCard() {
        centerFragment.setContent("PaymentByCardFrag");
        refreshDrawers();
    }

    /**
     * Shows a non-cancelable "please wait" dialog, replacing any previous one, with orientation
     * locked until dismissProgressDialog.
     */
    public void showProgressDialog() {
        ActivityHelper.setOrientationLock(this, true);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void showSumupPaymentHistory() {
        centerFragment.setContent("SumupPaymentHistoryFrag");
        refreshDrawers();
    }

    /**
     * Stores the tariff rule for the payment screen before switching. Offline, the rule is stored
     * anyway but the screen does not change.
     */
    public void showPaymentButtonsForTariff(OrderTimestamp tariffRule) {
        TaxiState.instance.setTariffRule(tariffRule);
        if (ConnectivityChecks.isTerminalConnected()) {
            centerFragment.setContent("PaymentButtonsFrag");
            refreshDrawers();
        } else {
            showDisconnectedError();
        }
    }

    /**
     * Non-cancelable untitled message; urgent ones are highlighted.
     */
    public void showMessageBox(String message, boolean urgent) {
        MessageDialog dialog = new MessageDialog(this, "", message);
        dialog.setCancelable(false);
        if (urgent) {
            dialog.highlight();
        }
        dialog.show();
    }

    /**
     * Status 0 always shows the full home screen; otherwise tracking picks the simple one.
     */
    public void showHomeFragment() {
        TaxiState state = TaxiState.instance;
        if (state.getTaxiStatus() == 0) {
            centerFragment.setContent("HomeFrag");
        } else {
            centerFragment.setContent(state.isTracking() ? "HomeSimpleFrag" : "HomeFrag");
        }
        refreshDrawers();
    }

    /**
     * Confirms switching the terminal off. When connected, the close chain runs through
     * secondStateHandler; offline, the app asks to close directly.
     */
    public void showCloseApplicationDialog() {
        MessageDialog dialog = new MessageDialog(this, getString(R.string.closing_application), getString(R.string.sure_to_close_application),
                R.color.r);
        dialog.setPositiveButton(R.string.turn_off, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (ConnectivityChecks.isTerminalConnected()) {
                    secondStateHandler.startClose();
                } else {
                    closeDrawerPrompt();
                }
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    /**
     * Confirms a "bad order" report, then waits for the dispatcher in the restored wait dialog.
     */
    public void showBadOrderDialog() {
        if (ConnectivityChecks.isTerminalConnected()) {
            MessageDialog dialog = new MessageDialog(this, getString(R.string.orders_closed_n_ok), getString(R.string.bad_order_question));
            dialog.setTitleBackground(R.color.r);
            dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    refreshDrawers();
                    terminalServiceManager.getService().reportBadOrder();
                    showAgreementWaitDialog(true);
                }
            });
            dialog.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.show();
        } else {
            showDisconnectedDialog();
        }
    }

    @Override
    public void showBill() {
        centerFragment.setContent("BillFrag");
        refreshDrawers();
    }

    /**
     * Opens the cash-register app for the active order with a comma-decimal price. Depending on a
     * preference, the driver first confirms the price in a dialog.
     */
    public void startCashRegisterPayment() {
        refreshDrawers();
        TaxiState state = TaxiState.instance;
        final OrderIDType orderId = state.getActiveOrderId();
        // Without an active order id there is nothing to bill, so only an error notice is shown.
        if (orderId == null) {
            MyApplication.getInstance().showWarningRes(R.string.error);
            return;
        }
        String receiptInfo;
        if (state.getActiveOrder() != null) {
            receiptInfo = state.getActiveOrder().receiptInfo;
        } else {
            receiptInfo = "";
        }
        if (AppPreferences.isEnterPriceBeforeCashRegister()) {
            EnterPriceDialog dialog;
            // A running taximeter supplies its current price with no discount; otherwise the price
            // before discount and the stored discount are shown.
            if (state.getTaximeter().isRunning) {
                dialog = new EnterPriceDialog(this, true, state.getTaximeter().price, null);
            } else {
                dialog = new EnterPriceDialog(this, true, state.getPriceBeforeDiscount(), state.getDiscount());
            }
            final String info = receiptInfo;
            dialog.setListener(new EnterPriceDialog.PriceListener() {
                @Override
                public void onConfirm(double price, double costPerKm) {
                    // Two decimals, then the dot becomes a comma: 12.5 becomes "12,50". In a
                    // locale that already prints a comma, the replace finds nothing.
                    String priceText = String.format("%.2f", Double.valueOf(price)).replace(".", ",");
                    MyApplication.getInstance().openCashRegister(Long.toString(orderId.orderId), priceText, info);
                }

                @Override
                public void onCancel() {
                }
            });
            dialog.show();
        } else {
            // Without the dialog, the active order's set price is used, or 0 when none is set: an
            // order without a price gives "0,00".
            String priceText = String.format("%.2f", Double.valueOf(state.getActiveOrder() != null && state.getActiveOrder().isPriceSet() ? state.getActiveOrder().price : 0.0))
                    .replace(".", ",");
            MyApplication.getInstance().openCashRegister(Long.toString(orderId.orderId), priceText, receiptInfo);
        }
    }

    /**
     * Confirms logging into or out of a stand, naming it from the stand-id-to-name preferences
     * ("-" when unknown).
     */
    public void showStandLoginDialog(final int standId, final boolean login) {
        String standName = getSharedPreferences("SharedPreferences_StandIdToName", MODE_PRIVATE).getString(Integer.toString(standId), "-");
        String title;
        String message;
        if (login) {
            title = getString(R.string.stand_login);
            message = getString(R.string.stand_login_question) + " " + standName + ".";
        } else {
            title = getString(R.string.stand_logout);
            message = getString(R.string.stand_logout_question) + " " + standName + ".";
        }
        MessageDialog dialog = new MessageDialog(this, title, message);
        dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Logout sends 65535, the same value SHOW_STAND_ID_CHANGED_QUESTION uses when no
                // stand id is given.
                terminalServiceManager.getService().setStandId(login ? standId : 65535);
            }
        });
        dialog.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    /**
     * Sends a price-confirmation request and starts the 60 s price wait; the reply is
     * VOUCHER_ASK_FOR_CONFIRM_PRICE_REPLAY_RECEIVED.
     */
    public void requestConfirmPrice(DriverInfo confirmation) {
        if (ConnectivityChecks.isTerminalConnected()) {
            terminalServiceManager.getService().askForConfirmPrice(confirmation);
            showWaitingForAgreement();
        } else {
            showDisconnectedDialog();
        }
    }

    /**
     * Asks the driver to confirm being at work, with a looping alarm and a countdown of the given
     * length. The pending-alert flag is cleared first so checkTerminalState does not reopen it.
     */
    public void showStillAtWork(int timeout) {
        ActivityHelper.setOrientationLock(this, true);
        TaxiState.instance.setAlertPending(false);
        MessageDialog dialog = new MessageDialog(this, getString(R.string.still_work_title), getString(R.string.still_work_message));
        dialog.setCancelable(false);
        dialog.highlight();
        dialog.setLoopSound(true);
        dialog.setWindowMode(SoundPlayer.NotificationEvent.ALARM);
        // The countdown's timeout handler is empty; only OK sends a confirmation.
        dialog.setCountdown(timeout, new MessageDialog.TimeoutListener() {
            @Override
            public void onTimeout() {
            }
        });
        dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityHelper.setOrientationLock(MainActivity.this, false);
                if (ConnectivityChecks.isTerminalConnected()) {
                    getTerminalService().confirmStillAtWork();
                } else {
                    showDisconnectedDialog();
                }
            }
        });
        dialog.show();
    }

    /**
     * Confirms switching applications; the switch is requested from the service only when bound.
     */
    public void showApplicationSwitchDialog() {
        MessageDialog dialog = new MessageDialog(this, getString(R.string.application_switching), getString(R.string.application_switching_info));
        dialog.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ConnectionCallbacks connectionCallbacks = getTerminalService();
                if (connectionCallbacks != null) {
                    connectionCallbacks.switchApplication();
                }
            }
        });
        dialog.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    @Override
    public void showAreaView() {
        centerFragment.setContent("AreaViewFrag");
        refreshDrawers();
    }

    /**
     * Asks the driver to take a photo. The camera app writes into a fresh file, and the result
     * comes back as request 8. Every failure path tells the broadcaster why through
     * notifyPictureTaken.
     */
    public void showTakePhotoDialog(String message) {
        final MessageDialog dialog = new MessageDialog(this, "", message);
        dialog.setCancelable(false);
        dialog.highlight();
        dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        File photoFile;
                        try {
                            photoFile = createImageFile();
                        } catch (IOException ex) {
                            TerminalBroadcaster notifier = new TerminalBroadcaster(MyApplication.getInstance().getApplicationContext());
                            notifier.notifyPictureTaken("failed_to_create_image_file", true);
                            return;
                        }

                        // Several front-camera extras are sent because camera apps read different
                        // keys; older versions get only the first.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                            intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                            intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
                        } else {
                            intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                        }

                        // Only from Android N on is the output file handed over through the
                        // FileProvider. Below that no output is set, and the small "data" bitmap
                        // is what onActivityResult uses.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Uri photoURI = FileProvider.getUriForFile(MainActivity.this,
                                    "com.quanenor.terminal.fileprovider",
                                    photoFile);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        }

                        startActivityForResult(intent, 8);
                    } else {
                        TerminalBroadcaster notifier = new TerminalBroadcaster(MyApplication.getInstance().getApplicationContext());
                        notifier.notifyPictureTaken("failed_to_find_activity_to_handle_camera", true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MyApplication.getInstance().showErrorRes(R.string.failed_to_create_photo);
                    TerminalBroadcaster notifier = new TerminalBroadcaster(MyApplication.getInstance().getApplicationContext());
                    notifier.notifyPictureTaken("failed_to_create_photo", true);
                }
            }
        });
        dialog.show();
    }

    /**
     * Lets the driver pick a destination address. With toPointSelected the request goes out as
     * action 3, so DESTINATION_ADDRESS_CHANGED also starts Waze navigation; otherwise as action 0.
     */
    public void showAddressDialog(final boolean toPointSelected) {
        EnterDestinationAddressDialog dlg = new EnterDestinationAddressDialog(this);
        ActivityHelper.setOrientationLock(this, true);
        dlg.setListener(new EnterDestinationAddressDialog.AddressSelectListener() {
            @Override
            public void onAddressSelected(final Address address) {
                if (ConnectivityChecks.isTerminalConnected()) {
                    refreshDrawers();
                    ConnectionCallbacks connectionCallbacks = terminalServiceManager.getService();
                    if (address != null && connectionCallbacks != null)
                        connectionCallbacks.setDestinationAddress(address, toPointSelected ? 3 : 0);
                    else
                        MyApplication.getInstance().showErrorRes(R.string.unknown_error);
                } else {
                    MainActivity.this.showDisconnectedDialog();
                }
                ActivityHelper.setOrientationLock(MainActivity.this, false);
            }

            @Override
            public void onCancel() {
                ActivityHelper.setOrientationLock(MainActivity.this, false);
            }
        });
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ActivityHelper.setOrientationLock(MainActivity.this, false);
            }
        });
        dlg.show();
    }

    /**
     * Asks for the destination area id. The id and a request flag are kept so that AREA_ID_CHANGED
     * can check the reply and mark order-flow step 4.
     */
    public void showDestinationAreaDialog() {
        EnterDestinationAreaIdDialog dlg = new EnterDestinationAreaIdDialog(MainActivity.this, getString(R.string.enter_destination_area_id));
        dlg.setListener(new EnterDestinationAreaIdDialog.AreaIdListener() {
            @Override
            public void onAreaIdEntered(String num) {
                if (!ConnectivityChecks.isTerminalConnected()) {
                    showDisconnectedDialog();
                    return;
                }
                refreshDrawers();
                try {
                    // Non-numeric text throws before the fields change, so no request is recorded
                    // or sent.
                    int number = Integer.parseInt(num);
                    destinationAreaId = number;
                    destinationAreaIdRequested = true;
                    terminalServiceManager.getService().setDestinationArea(destinationAreaId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel() {
            }
        });
        dlg.show();
    }

    /**
     * Tells the driver the entered price exceeded the taximeter. OK adds the difference to the
     * taximeter as an extra fee.
     */
    public void showExtraFeeDialog(final double price) {
        final MessageDialog dialog = new MessageDialog(this, getString(R.string.attention), getString(R.string.taximeter_extra_fee_added_from_difference));
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                MainActivity.this.controller.notifyTaximeterAddExtraFee(price);
            }
        });
        dialog.show();
    }

    /**
     * Opens the payment buttons without a tariff rule; offline, only the cleared rule remains.
     */
    public void showPaymentButtonsFragment() {
        TaxiState.instance.setTariffRule(null);
        if (ConnectivityChecks.isTerminalConnected()) {
            centerFragment.setContent("PaymentButtonsFrag");
            refreshDrawers();
        } else {
            showDisconnectedError();
        }

    }

    public void showPaymentBySumup() {
        centerFragment.setContent("PaymentBySumupFrag");
        refreshDrawers();
    }

    /**
     * Shows the taximeter zone change and speaks it. Zone 1 uses the first-zone text and any other
     * value the second.
     */
    public void showZoneDialog(int zone) {
        zoneDialog = new ZoneChangeDialog(MainActivity.this, zone);
        zoneDialog.setOnDismissListener(dialog -> zoneDialog = null);
        zoneDialog.show();
        QueueTask task = new QueueTask(System.currentTimeMillis());
        task.enqueue(new Utterance(1, getString(zone == 1 ? R.string.zone_first : R.string.zone_second)));
        ActionQueue.getInstance().enqueue(task);
    }

    public void showCardPaymentHistory() {
        centerFragment.setContent("CardPaymentHistoryFt");
        refreshDrawers();
    }

    /**
     * Lets the driver set a price checked against a distance. It marks order-flow step 7, sends
     * the price with order code 0 and stores the distance.
     */
    public void showCheckPriceDialog() {
        CheckPriceDialog dialog = new CheckPriceDialog(MainActivity.this);
        dialog.setListener(new CheckPriceDialog.PriceListener() {
            @Override
            public void onPriceSet(double price, double distance) {
                final TaxiState state = TaxiState.instance;
                // Payment counts as done once a price is set, even if the connection check below
                // then fails.
                state.setPaymentDone(true);
                if (ConnectivityChecks.isTerminalConnected()) {
                    refreshDrawers();
                    try {
                        state.getSettings().executeStep(7, false);
                        if (state.getActiveOrder() != null)
                            terminalServiceManager.getService().setOrderPrice(state.getActiveOrder().orderId, price, 0);
                        else
                            terminalServiceManager.getService().setOrderPrice(new OrderIDType(), price, 0);
                        state.setDistanceMeters(distance);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    showDisconnectedDialog();
                }
            }
        });
        // Marked not done before the dialog opens; only setting a price marks it done again.
        TaxiState.instance.setPaymentDone(false);
        dialog.show();
    }

    /**
     * Alarm dialog for a "too slow" warning. OK asks the service for a time update.
     */
    public void showTooSlowDialog(String message) {
        final MessageDialog dialog = new MessageDialog(this, "", message);
        dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getTerminalService().onTimeUpdate();
            }
        });
        dialog.setCancelable(false);
        dialog.highlight();
        dialog.setLoopSound(true);
        dialog.setWindowMode(SoundPlayer.NotificationEvent.ALARM);
        dialog.show();
    }

    public void openOrderMap() {
        Intent gazetteerIntent = new Intent(MainActivity.this, MapActivityOrder.class);
        startActivity(gazetteerIntent);
        refreshDrawers();
    }

    /**
     * Lists which via parts are incomplete, one per line, then asks whether to complete the order
     * anyway. Example: only passengers missing gives that one line, a blank line and the question.
     */
    public void showViaCompletionDialog(boolean isValidVias, boolean isValidViaStartEnd, boolean isValidViaPassengers, DialogInterface.OnClickListener yesBtnHandler, DialogInterface.OnClickListener noBtnHandler) {
        ArrayList<String> messages = new ArrayList<String>();
        if (!isValidVias) {
            messages.add(getString(R.string.via_is_not_complete_vias));
        }
        if (!isValidViaStartEnd) {
            messages.add(getString(R.string.via_is_not_complete_via_start_end));
        }
        if (!isValidViaPassengers) {
            messages.add(getString(R.string.via_is_not_complete_via_passengers));
        }

        String message = TextUtils.join("\n", messages) + "\n\n" + getString(R.string.via_completing_order_ask);

        final MessageDialog dialog = new MessageDialog(this, getString(R.string.via_completing_order), message);
        dialog.setPositiveButton(R.string.YES, yesBtnHandler);
        dialog.setNegativeButton(R.string.NO, noBtnHandler);
        dialog.show();
    }

    public void showShiftList() {
        centerFragment.setContent("ShiftListFrag");
        refreshDrawers();
    }

    public void showPaymentFragment() {
        centerFragment.setContent("PaymentFrag");
        refreshDrawers();
    }

    /**
     * Asks when the ride will end. The car-visible flag is cleared first so checkTerminalState
     * does not reopen it. Choosing 0 sends 0 and then offers to switch to state 2.
     */
    public void showWhenEndDialog() {
        ActivityHelper.setOrientationLock(this, true);
        TaxiState.instance.setCarVisible(false);
        WhenEndDialog dialog = new WhenEndDialog(MainActivity.this);
        dialog.setCancelable(false);
        dialog.setListener(new WhenEndDialog.TimeChoiceListener() {
            @Override
            public void onTimeChosen(int value) {
                ActivityHelper.setOrientationLock(MainActivity.this, false);
                if (ConnectivityChecks.isTerminalConnected()) {
                    try {
                        if (value == 0) {
                            getTerminalService().setTimeToFree(value);

                            final String state_name = StateResources.getStateName(2, MainActivity.this);

                            MessageDialog messageDialog = new MessageDialog(MainActivity.this, getString(R.string.terminal_state_dialog_header), String.format(getString(R.string.terminal_state_dialog_message), state_name), StateResources.getStateSelector(2));
                            messageDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    stateHandler.setState(2);
                                }

                            });

                            messageDialog.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            messageDialog.show();
                        } else {
                            getTerminalService().setTimeToFree(value);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    showDisconnectedDialog();
                }
            }

            @Override
            public void onCancel() {
                ActivityHelper.setOrientationLock(MainActivity.this, false);
            }
        });

        dialog.show();
    }

    public void showMyOrder() {
        centerFragment.setContent("MyOrderFrag");
        refreshDrawers();
    }

    /**
     * Lets the driver pick a stand and sends its id to the service.
     */
    public void showStandDialog() {
        if (ConnectivityChecks.isTerminalConnected()) {
            SelectStandDialog dialog = new SelectStandDialog(MainActivity.this);
            dialog.setListener(new SelectStandDialog.StandListener() {
                @Override
                public void onStandSelected(int id) {
                    terminalServiceManager.getService().setStandId(id);
                }
            });

            dialog.show();
        } else {
            showDisconnectedDialog();
        }
    }

    /**
     * Asks for the pickup time. The navigating flag is cleared first so checkTerminalState does
     * not reopen it. It needs both a connection and an active order, and marks order-flow step 1
     * before sending.
     */
    public void showWhenPickupDialog() {
        ActivityHelper.setOrientationLock(this, true);
        TaxiState.instance.setNavigating(false);
        PickupTimeDialog dialog = new PickupTimeDialog(MainActivity.this);
        dialog.setCancelable(false);
        dialog.setListener(new PickupTimeDialog.PickupTimeListener() {
            @Override
            public void onSelect(int minutes) {
                ActivityHelper.setOrientationLock(MainActivity.this, false);
                TaxiState state = TaxiState.instance;
                OrderType order = state.getActiveOrder();
                if (!ConnectivityChecks.isTerminalConnected() || order == null) {
                    showDisconnectedDialog();
                    return;
                }
                try {
                    state.getSettings().executeStep(1, false);
                    getTerminalService().setTravelTime(order.orderId, minutes);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel() {
                ActivityHelper.setOrientationLock(MainActivity.this, false);
            }
        });
        dialog.show();
    }

    /**
     * Confirms cancelling a reservation; the service gets code 0 with the order id.
     */
    public void showCancelReservationDialog(final OrderIDType orderId) {
        if (ConnectivityChecks.isTerminalConnected()) {
            MessageDialog dialog = new MessageDialog(this, getString(R.string.cancel_reservation_order), getString(R.string.continue_req), R.color.r);
            dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    refreshDrawers();
                    terminalServiceManager.getService().cancelReservedOrder(0, orderId);
                }
            });
            dialog.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.show();
        } else {
            showDisconnectedDialog();
        }

    }

    /**
     * Opens the configured lawyer link in a browser when set and something can open it.
     */
    public void showLawyerLink() {
        SharedPreferences preferences = getSharedPreferences("SharedPreferences_ConfigurationBundle", MODE_PRIVATE);
        String link = preferences.getString("LawyerLink", "");
        if (link.isEmpty()) {
            return;
        }
        String l = "Start Lawyer link:" + link;
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        boolean canHandle = browserIntent.resolveActivity(getPackageManager()) != null;
        if (canHandle) {
            startActivity(browserIntent);
        } else {
            MyApplication.getInstance().showErrorRes(R.string.unknown_error);
        }
    }

    public void showMyPreferences() {
        centerFragment.setContent("MyPreferencesFrag");
        refreshDrawers();
    }

    public void showTermView() {
        centerFragment.setContent("TermViewFrag");
        refreshDrawers();
    }

    public void showBillHistory() {
        centerFragment.setContent("BillHistoryFragment");
        refreshDrawers();
    }

    public void showDriverStatementHistory() {
        centerFragment.setContent("DriverStatementHistFrag");
        refreshDrawers();
    }

    /**
     * Confirms closing a reservation, sent to the service as order change 6 for the id.
     */
    public void showCloseReservationDialog(final OrderIDType orderId) {
        if (ConnectivityChecks.isTerminalConnected()) {
            MessageDialog dialog = new MessageDialog(this, getString(R.string.close_reservation_order), getString(R.string.continue_req), R.color.r);
            dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    refreshDrawers();
                    terminalServiceManager.getService().onOrderChange(6, orderId);
                }
            });
            dialog.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.show();
        } else {
            showDisconnectedDialog();
        }
    }

    /**
     * Lets the driver pick a cancel reason, sends its "from" value and waits in the restored
     * agreement dialog for CANCEL_ORDER_REPLY_RECEIVED.
     */
    public void showDriverDialog() {
        if (ConnectivityChecks.isTerminalConnected()) {
            CancelOrderDialog dialog = new CancelOrderDialog(MainActivity.this);
            dialog.setReasonListener(new CancelOrderDialog.RejectReasonListener() {
                @Override
                public void onReasonSelected(Slot reason) {
                    refreshDrawers();
                    terminalServiceManager.getService().cancelOrder(reason.from);
                    showAgreementWaitDialog(true);
                }
            });
            dialog.show();
        } else {
            showDisconnectedDialog();
        }
    }

    @Override
    public void showTaximeter() {
        centerFragment.setContent("TaximeterFrag");
        refreshDrawers();
    }

    /**
     * Changes the taxi state through stateHandler, after a confirm dialog when showDialog is set.
     * Offline, nothing changes.
     */
    public void showStateDialog(final int id, boolean showDialog) {
        if (!ConnectivityChecks.isTerminalConnected()) {
            showDisconnectedError();
            return;
        }

        if (showDialog) {
            String stateName = StateResources.getStateName(id, this);

            MessageDialog messageDialog = new MessageDialog(this, getString(R.string.terminal_state_dialog_header), String.format(getString(R.string.terminal_state_dialog_message), stateName), StateResources.getStateSelector(id));

            messageDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    stateHandler.setState(id);
                }
            });

            messageDialog.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            messageDialog.show();
        } else {
            stateHandler.setState(id);
        }
    }

    /**
     * Hands a log line to the service's showMessage when bound.
     */
    public void sendLog(String msg) {
        ConnectionCallbacks connectionCallbacks = getTerminalService();

        if (connectionCallbacks != null) {
            connectionCallbacks.showMessage(msg);
        }
    }

    /**
     * From the full home screen, asks for the simple stock list through a broadcast; from anywhere
     * else, returns to the home screen first.
     */
    public void showStockList() {
        if ("HomeFrag".equals(centerFragment.getCurrentContent())) {
            controller.notifyCurrentFragmentSet("StockListSimpleFrag");
        } else {
            showHomeFragment();
        }
        refreshDrawers();
    }

    /**
     * Closes both drawers; every menu action calls it so the menu does not stay open over the new
     * content.
     */
    public void refreshDrawers() {
        drawerLayout.closeDrawer(leftMenuFrame);
        drawerLayout.closeDrawer(rightMenuFrame);
    }

    public void showStockListSimple() {
        centerFragment.setContent("StockListSimpleFrag");
        refreshDrawers();
    }

    /**
     * Confirms that the customer is in the car and reports it for the given order.
     */
    public void showCustomerInCarDialog(final OrderIDType id) {
        if (ConnectivityChecks.isTerminalConnected()) {
            MessageDialog dialog = new MessageDialog(this, getString(R.string.customer_in_car), getString(R.string.customer_in_car_dialog_message));
            dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    refreshDrawers();
                    TaxiState state = TaxiState.instance;
                    // Step 3 is marked for a null id, no active order, or the very same id object.
                    // == compares references, so an equal but separate OrderIDType does not mark
                    // it.
                    if ((id == null) || (state.getActiveOrder() == null) || (id == state.getActiveOrder().orderId)) {
                        TaxiState.instance.getSettings().executeStep(3, false);
                    }

                    getTerminalService().onPassengerChange(id);
                }
            });
            dialog.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.show();
        } else {
            showDisconnectedError();
        }
    }

    /**
     * Asks for the travel time in minutes for an order. Only the active order's own id object
     * marks order-flow step 1.
     */
    public void showTravelTimeDialog(final OrderIDType orderId) {
        EnterTravelTimeDialog dialog = new EnterTravelTimeDialog(this);
        dialog.setListener(new EnterTravelTimeDialog.OnTimeEnteredListener() {
            @Override
            public void onConfirm(String value) {
                if (ConnectivityChecks.isTerminalConnected()) {
                    refreshDrawers();
                    try {
                        // Non-numeric text throws and is only printed; nothing is sent.
                        int minutes = Integer.parseInt(value);
                        TaxiState state = TaxiState.instance;
                        if (state.getActiveOrder() != null && orderId == state.getActiveOrder().orderId) {
                            state.getSettings().executeStep(1, false);
                        }
                        terminalServiceManager.getService().setTravelTime(orderId, minutes);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    showDisconnectedDialog();
                }
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show();
    }

    /**
     * Offers three ways to set the order price: taximeter, manual entry, or check against
     * distance. The set-price-requested flag is cleared first so checkTerminalState does not
     * reopen it.
     */
    public void showSetOrderPriceDialog() {
        TaxiState state = TaxiState.instance;
        state.setSetPriceRequested(false);
        SetOrderPriceDialog dialog = new SetOrderPriceDialog(MainActivity.this);
        dialog.setCancelable(false);
        dialog.setListener(new SetOrderPriceDialog.OrderPriceListener() {

            @Override
            public void onTaximeterSelected() {
                showTaximeter();
            }

            @Override
            public void onManualPriceSelected() {
                showPaymentByCashDialog(0);
            }

            @Override
            public void onCheckPriceSelected() {
                showCheckPriceDialog();
            }
        });
        state.setPaymentDone(false);
        dialog.show();
    }

    /**
     * Dispatches results by request code: 2 voucher, 3 imported configuration, 4 and 5 SumUp
     * payment and login, 6 receipt creation, 7 cash-register paid check, 8 photo.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        String log = "onActivityResult " + requestCode;
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                // The voucher id is verified in the background by VerifyCodeTask.
                String voucherId = intent.getStringExtra("voucherId");
                String log2 = "VOUCHER_CODE_LOADED voucherId " + voucherId;
                new VerifyCodeTask(this, voucherId, null, null).execute(new Void[0]);
            }
        } else if (requestCode == 6) {
            if (resultCode == RESULT_OK) {
                // Result code 1 carries an error key and message; any other non-OK code is treated
                // as the cash-register app not being installed.
                final Receipt receipt = (Receipt) intent.getParcelableExtra("receipt");
                String log2 = "CREATE_RECEIPT_RESULT: " + receipt.toString();
                // priceFixed is the "receipt created" flag: it stops isCashRegisterOpenable.
                TaxiState.instance.setPriceFixed(true);
                ActivityHelper.setOrientationLock(this, true);
                ReceiptSummaryDialog dialog = new ReceiptSummaryDialog(this, getString(R.string.receipt_dialog_title), receipt);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // The state dialog follows only after the receipt summary is closed.
                        showReceiptStateDialog(receipt);
                    }
                });
                dialog.show();
            } else if (resultCode == 1) {
                String errorKey = intent.getStringExtra("errorKey");
                String errorMessage = intent.getStringExtra("errorMessage");
                String log2 = "CREATE_RECEIPT_RESULT: error - " + errorKey + " : " + errorMessage;
                new MessageDialog(this, getString(R.string.error), errorMessage).show();
            } else {
                MyApplication.getInstance().showErrorRes(R.string.cash_register_not_installed);
            }
        } else if (requestCode == 7) {
            // A not-paid answer blocks the app, except when the cash register could not reach its
            // server. Example: code 1 with that exact key shows nothing; code 1 with any other
            // key, or with no intent, shows the closing dialog.
            if (resultCode == 1 && !(intent != null && intent.hasExtra("errorKey") ? intent.getStringExtra("errorKey") : "")
                    .equals("error_failed_to_login_server_unreachable")) {
                MessageDialog dialog = new MessageDialog(this, getString(R.string.error), getString(R.string.cash_register_not_paid));
                dialog.withCancelable(false);
                dialog.setPositiveButton(R.string.ok, (dialogInterface, which) -> onCashRegisterRetry(dialogInterface, which));
                dialog.show();
            }
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            String configuration = intent.getStringExtra("TERMINAL_CONFIGURATION");
            String log2 = "Old terminal configuration get:\n" + configuration;
            final ServerConfigParser.ServerConfig config = new ServerConfigParser.ServerConfig();
            try {
                ServerConfigParser.parse(configuration, config);
                // Only a payload of type "config" is offered for import. A JSON error is printed
                // and nothing is imported.
                if (config.type.compareTo("config") == 0) {
                    MessageDialog dialog = new MessageDialog(this, getString(R.string.configuration_import),
                            getString(R.string.get_configuration_from_old));
                    dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                        }
                    });
                    dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Host, backup host, port, licence and pin go into the default
                            // preferences with a synchronous commit, then the broadcaster
                            // announces the new connection settings.
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                                    .edit();
                            editor.putString("pref_key_server_ip", config.host);
                            editor.putString("pref_key_server_ip_backup", config.backupHost);
                            editor.putString("pref_key_port_number", config.port);
                            editor.putString("pref_key_licence", config.license);
                            editor.putString("pref_key_pin", config.pin);
                            editor.commit();
                            MyApplication.getInstance().showSuccessRes(R.string.configuration_imported);
                            controller.notifyConnectionSettingsSet();
                        }
                    });
                    dialog.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestCode == 4) {
            String log2 = "SumUp payment result code received = " + resultCode;
            // Kept for PaymentBySumUpFragment, which reads the payment result as subtotal.
            TaxiState.instance.setSubtotal(resultCode);
            controller.notifySumupPaymentResultCodeReceived(resultCode);
        } else if (requestCode == 5) {
            String log2 = "SumUp login result code received = " + resultCode;
            // Kept for PaymentBySumUpFragment, which reads the login result as seatCount.
            TaxiState.instance.setSeatCount(resultCode);
            controller.notifySumupLoginResult(resultCode);
        } else if (requestCode == 8) {
            if (resultCode == RESULT_OK) {
                String log2 = "Take Picture result code received = " + resultCode;
                TerminalBroadcaster notifier = new TerminalBroadcaster(MyApplication.getInstance().getApplicationContext());
                // The file path was stored by createImageFile before the camera started.
                String photoPath = TaxiState.instance.getDestinationName();
                if (intent != null) {
                    intent.getExtras();
                }
                // The "data" thumbnail is preferred; the full file is read only when the camera
                // returned none.
                ByteArrayOutputStream stream = extractCameraBitmap(intent);
                if (stream == null) {
                    stream = loadScaledPhoto(photoPath);
                }
                if (stream == null) {
                    notifier.notifyPictureTaken("failed_to_get_photo_from_camera", true);
                } else {
                    try {
                        // The processed JPEG overwrites the original file at the same path before
                        // upload, so the larger camera file is not what gets sent.
                        try (FileOutputStream outputStream = new FileOutputStream(photoPath, false)) {
                            outputStream.write(stream.toByteArray());
                        }
                        String log3 = "New Image saved:" + photoPath;
                        uploadPicture(photoPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A write failure reports "failed_to_write_photo" and deletes the file.
                        notifier.notifyPictureTaken("failed_to_write_photo", true);
                        PhotoCapture.getInstance().deleteFile(photoPath);
                    }
                }
            } else {
                MyApplication.getInstance().showErrorRes(R.string.failed_to_create_photo);
            }
        }
    }

    /**
     * Back is reported to the broadcaster and super is not called, so back never finishes this
     * activity by itself.
     */
    @Override
    public void onBackPressed() {
        controller.notifyBackButtonPressed();
    }

    /**
     * Builds the screen and the service binder. Fragments are added on a fresh start and looked up
     * by tag after recreation. The terminal configuration import runs when no server is set, and
     * the TTS check and drawer tweaks follow.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        MyApplication.getInstance().initialize();
        AreaLabels.reloadSettings();
        // The binder is created before the content view and bound in onStart; onConnected runs
        // checkTerminalState once it connects.
        terminalServiceManager = new ConnectionServiceBinder(this, this, "MainActivity");
        setContentView(R.layout.activity_main);
        if (!AppPreferences.isKeepScreenOnDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        TaxiState state = TaxiState.instance;
        // The basic-version flag only sets tracking while the status is 0.
        if (state.getTaxiStatus() == 0) {
            applyBasicVersion();
        }
        drawerLayout = (DrawerLayout) findViewById(R.id.activity_main);
        leftMenuFrame = (FrameLayout) findViewById(R.id.activity_main_left_menu_frame);
        rightMenuFrame = (FrameLayout) findViewById(R.id.activity_main_right_menu_frame);
        leftMenuButton = (Button) findViewById(R.id.activity_main_left_menu_btn);
        leftMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleLeftMenu();
            }
        });
        rightMenuButton = (Button) findViewById(R.id.activity_main_right_menu_btn);
        rightMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TaxiState taxiState = TaxiState.instance;
                // The order menu is only for states 3 and 4; in any other state the driver just
                // gets a notice.
                if (taxiState.getTaxiStatus() != 3 && taxiState.getTaxiStatus() != 4) {
                    MyApplication.getInstance().showInfo(getString(R.string.option_avalaible_in_course));
                } else {
                    toggleRightMenu();
                }
            }
        });
        shortMessageButton = (ImageView) findViewById(R.id.activity_main_short_message_btn);
        shortMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShortMessageDialog();
            }
        });
        areasButton = (ImageView) findViewById(R.id.activity_main_areas_btn);
        areasButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TerminalSettings.isAreaToMapButtonSwitchEnabled()) {
                    showAreaView();
                } else {
                    Intent intent = new Intent(MainActivity.this, MapActivityAllTaxis.class);
                    startActivity(intent);
                }
            }
        });
        areasButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press opens the taxi search when there are areas, and the area view when
                // there are none. In map mode it does nothing but still consumes the press.
                if (!TerminalSettings.isAreaToMapButtonSwitchEnabled()) {
                    if (TaxiState.instance.getAreas().size() == 0) {
                        showAreaView();
                    } else {
                        Dialog dialog = new TaxiSearchDialog(MainActivity.this);
                        dialog.setCancelable(true);
                        dialog.show();
                    }
                }
                return true;
            }
        });
        // Hides the button at start when areas are off and no map switch replaces them;
        // updateLayoutForState applies the same rule on each resume.
        if (TerminalSettings.isAreasInTerminalDisabled() && !TerminalSettings.isAreaToMapButtonSwitchEnabled()) {
            areasButton.setVisibility(View.GONE);
        }
        buttonsLayout = findViewById(R.id.activity_main_buttons);
        leftButtons = findViewById(R.id.activity_main_buttons_left);
        rightButtons = findViewById(R.id.activity_main_buttons_right);
        updateButtonsVisibility();
        // TaxiState keeps the portrait-layout flag as loggedIn (read by ActivityHelper and the area views).
        if (findViewById(R.id.activity_main_horizontal) != null) {
            state.setLoggedIn(false);
        } else {
            state.setLoggedIn(true);
        }
        hideStatusBar();
        resizeDrawerMenus();
        // Only a fresh start adds fragments. After recreation the system has already restored
        // them, and they are found again by the tags used here.
        if (bundle == null) {
            androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            centerFragment = new CenterFragment();
            logBarFragment = new LogBarFragment();
            transaction.replace(R.id.activity_main_content_frame, centerFragment, "CenterFrag");
            transaction.replace(R.id.activity_main_log_bar_frame, logBarFragment, "LogBarFrag");
            transaction.replace(R.id.activity_main_left_menu_frame, new LeftMenuFragment(), "MenuLeftFrag");
            transaction.replace(R.id.activity_main_right_menu_frame, new OrderMenuFragment(), "MenuRightFrag");
            transaction.commit();
        } else {
            androidx.fragment.app.FragmentManager supportFragmentManager = getSupportFragmentManager();
            Fragment fragment = supportFragmentManager.findFragmentByTag("CenterFrag");
            if (fragment != null) {
                centerFragment = (CenterFragment) fragment;
            }
            Fragment logBar = supportFragmentManager.findFragmentByTag("LogBarFrag");
            if (logBar != null) {
                logBarFragment = (LogBarFragment) logBar;
            }
        }
        if (!hasServerConfigured()) {
            requestTerminalConfiguration();
        }
        checkTtsInstall();
        widenDrawerEdges();
        // Stream 3 is the music stream, so the volume keys change the voice output volume.
        setVolumeControlStream(3);
    }

    @Override
    public void onDestroy() {
        // Drops all pending timeouts and delayed tasks so none runs against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is unregistered here, so broadcasts sent while paused are missed;
        // checkTerminalState in onResume replays what TaxiState still holds.
        MyApplication.activityPaused();
        TaxiState.instance.setInForeground(false);
        unregisterReceiver(receiver);
        if (zoneDialog != null) {
            zoneDialog.dismiss();
        }
    }

    /**
     * Only request 9999 (SEND_SMS from PermissionRequestTask) is handled. An empty result or a
     * denial closes the app through showFatalError.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 9999) {
            return;
        }
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            showFatalError(R.string.error, R.string.send_sms_permissions_close_app_message);
        }
    }

    private void registerAction(String action) {
        // Not exported, so other apps cannot deliver these actions to this receiver.
        ContextCompat.registerReceiver(this, receiver, new IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Marks the app as in the foreground, registers every handled action, refreshes the layout for
     * the current status, and replays pending state once the service is bound.
     */
    @Override
    public void onResume() {
        super.onResume();
        MyApplication.activityResumed();
        TaxiState state = TaxiState.instance;
        state.setInForeground(true);
        registerAction("com.quanenor.terminal.TERMINAL_STATE_CHANGED");
        registerAction("com.quanenor.terminal.INVALID_API_VERSION");
        registerAction("com.quanenor.terminal.INVALID_LICENSE_NUMBER");
        registerAction("com.quanenor.terminal.CLOSE_APPLICATION");
        registerAction("com.quanenor.terminal.TAKE_ORDER_REPLY_RECEIVED");
        registerAction("com.quanenor.terminal.SHOW_PROGRESS_DIALOG_CONNECTING");
        registerAction("com.quanenor.terminal.SHOW_PROGRESS_DIALOG_GEOCODING");
        registerAction("com.quanenor.terminal.SHOW_NEW_ORDER_RECEIVED_DIALOG");
        registerAction("com.quanenor.terminal.SHOW_NEW_ORDER_RESERVATION_RECEIVED_DIALOG");
        registerAction("com.quanenor.terminal.SHOW_NEW_ORDER_RESERVATION_ACCEPTED_DIALOG");
        registerAction("com.quanenor.terminal.SHOW_NEW_ORDER_TERM_RESERVATION_RECEIVED_DIALOG");
        registerAction("com.quanenor.terminal.CANCEL_ORDER_RESERVATION_REPLY_RECEIVED");
        registerAction("com.quanenor.terminal.CLOSE_ORDER_RESERVATION_REPLY_RECEIVED");
        registerAction("com.quanenor.terminal.CANCEL_ORDER_TERM_RESERVATION_REPLY_RECEIVED");
        registerAction("com.quanenor.terminal.SHOW_STAND_ID_CHANGED_QUESTION");
        registerAction("com.quanenor.terminal.SHOW_MESSAGE_BOX");
        registerAction("com.quanenor.terminal.SHOW_TOO_SLOW_ALERT");
        registerAction("com.quanenor.terminal.SHOW_ORDER_DATA_MODIFIED_DIALOG");
        registerAction("com.quanenor.terminal.AREA_ID_CHANGED");
        registerAction("com.quanenor.terminal.ORDER_PRICE_SET_REPLY_RECEIVED");
        registerAction("com.quanenor.terminal.SET_ORDER_PAYMENT_METHOD_REPLY_RECEIVED");
        registerAction("com.quanenor.terminal.SET_CAR_MILEAGE_REPLY_RECEIVED");
        registerAction("com.quanenor.terminal.CUSTOMER_IN_CAR_REPLAY_RECEIVED");
        registerAction("com.quanenor.terminal.BELL_REPLY_RECEIVED");
        registerAction("com.quanenor.terminal.AREA_PAUSE_RECEIVED");
        registerAction("com.quanenor.terminal.GPS_FORCE_CLOSE_APPLICATION");
        registerAction("com.quanenor.terminal.EMPTY_LIST_CLOSE_APPLICATION_ON_CLICK");
        registerAction("com.quanenor.terminal.GPS_ALLOW_MOCK_LOCATION");
        registerAction("com.quanenor.terminal.SERVER_FORCE_CLOSE_APPLICATION");
        registerAction("com.quanenor.terminal.ASSIGN_TO_SHIFT_REPLY_RECEIVED");
        registerAction("com.quanenor.terminal.CANCEL_ORDER_REPLY_RECEIVED");
        registerAction("com.quanenor.terminal.VOUCHER_ASK_FOR_CONFIRM_PRICE_REPLAY_RECEIVED");
        registerAction("com.quanenor.SET_TIME_TO_FREE_REPLY_RECEIVED");
        registerAction("com.quanenor.SET_TRAVEL_TIME_REPLY_RECEIVED");
        registerAction("com.quanenor.terminal.PANIC_BUTTON_APPEAL_RECEIVED");
        registerAction("com.quanenor.terminal.SERVER_SEND_SMS");
        registerAction("com.quanenor.terminal.SEND_LOG");
        registerAction("com.quanenor.ORDER_FLOW_EXECUTION_STEP");
        registerAction("com.quanenor.terminal.VIEW_PAGER_CENTER_CURRENT_FRAGMENT");
        registerAction("com.quanenor.terminal.VOICE_NOTIFICATIONS_INITIALIZATION_COMPLETED");
        registerAction("com.quanenor.terminal.DISPLAY_BASIC_VERSION_ENABLED_CHANGE");
        registerAction("com.quanenor.terminal.TAXIMETER_ZONE_CHANGED");
        registerAction("com.quanenor.ORDER_TERM_RESERVATION_ACCEPTED");
        registerAction("com.quanenor.terminal.DESTINATION_ADDRESS_CHANGED");
        registerAction("com.quanenor.terminal.ROOTED_DEVICE_FORCE_CLOSE_APPLICATION");
        registerAction("com.quanenor.terminal.SHOW_WHEN_END_DIALOG");
        registerAction("com.quanenor.terminal.SHOW_WHEN_PICKUP_DIALOG");
        registerAction("com.quanenor.terminal.SHOW_CONFIRM_CODE_DIALOG");
        registerAction("com.quanenor.terminal.SHOW_STILL_AT_WORK_DIALOG");
        registerAction("com.quanenor.terminal.INITIALIZATION_COMPLETED");
        registerAction("com.quanenor.terminal.SET_DISCOUNT_KEY_REPLY_RECEIVED");
        registerAction("com.quanenor.terminal.SET_ORDER_FROM_STREET_REPLY_RECEIVED");
        registerAction("com.quanenor.terminal.SEND_SMS_PERMISSION_FORCE_CLOSE_APPLICATION");
        registerAction("com.quanenor.terminal.PAYMENT_REPLY_RECEIVED");
        registerAction("android.intent.action.BATTERY_LOW");
        registerAction("com.quanenor.terminal.SHOW_SET_ORDER_PRICE_DIALOG");
        updateLayoutForState(state.getTaxiStatus());
        if (terminalServiceManager.getService() != null) {
            checkTerminalState();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding and unbinding follow the visible lifetime, so the service connection is dropped
        // in onStop.
        terminalServiceManager.bind();
    }

    @Override
    public void onStop() {
        super.onStop();
        terminalServiceManager.unbind();
    }

    /**
     * Shows the via start/end editor with orientation locked until its own dismiss listener fires.
     */
    @Override
    public void showViaAddressDialog(Address address, ViaType via, int index, ViaStartEndDialog.ViaListener listener) {
        ActivityHelper.setOrientationLock(this, true);
        ViaStartEndDialog dialog = new ViaStartEndDialog(this, address, via, index);
        dialog.setViaListener(listener);
        dialog.setDismissListener(new ViaStartEndDialog.DismissListener() {
            @Override
            public void onDismiss() {
                ActivityHelper.setOrientationLock(MainActivity.this, false);
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * The standard offline error; used wherever an action needs the connection.
     */
    public void showDisconnectedDialog() {
        new MessageDialog(this, getString(R.string.error), getString(R.string.terminal_disconnected_function_not_available)).show();
    }

    /**
     * Shows the via passengers list with orientation locked until dismissed.
     */
    public void showViaPassengersDialog(OrderType order, OrderDetailsVia.ViaActionListener listener) {
        ActivityHelper.setOrientationLock(this, true);
        Dialog dialog = new ViaPassengersDialog(this, listener);
        dialog.setCancelable(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ActivityHelper.setOrientationLock(MainActivity.this, false);
            }
        });
        dialog.show();
    }

    /**
     * Opens the single-taxi map with its id, position, state and panic flag, and closes the
     * drawers behind it.
     */
    public void openTaxiMap(int taxiId, double latitude, double longitude, int state, boolean isPanicAppeal) {
        Intent intent = new Intent(this, MapActivityTaxi.class);
        intent.putExtra("taxiId", taxiId);
        intent.putExtra("lat", latitude);
        intent.putExtra("lng", longitude);
        intent.putExtra("state", state);
        intent.putExtra("isPanicAppeal", isPanicAppeal);
        startActivity(intent);
        refreshDrawers();
    }

    /**
     * Shows one via passenger with orientation locked until dismissed.
     */
    @Override
    public void showViaPassengerDialog(ViaPassengerType passenger, int index, ViaPassengerDialog.ViaPassengerListener listener) {
        ActivityHelper.setOrientationLock(this, true);
        Dialog dialog = new ViaPassengerDialog(this, passenger, index, listener);
        dialog.setCancelable(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ActivityHelper.setOrientationLock(MainActivity.this, false);
            }
        });
        dialog.show();
    }

    public void showPaymentHistory() {
        centerFragment.setContent("PaymentHistoryFrag");
        refreshDrawers();
    }

    /**
     * Lets the driver enter the order price, sends it with the given order code and marks
     * order-flow step 7. With a running taximeter it also pauses it and offers any excess as an
     * extra fee.
     */
    public void showPaymentByCashDialog(final int order) {
        TaxiState state = TaxiState.instance;
        EnterPriceDialog dialog = null;
        // The dialog starts from the price before discount; a running taximeter supplies its own
        // discount instead of the stored one.
        if (state.getTaximeter().isRunning) {
            dialog = new EnterPriceDialog(MainActivity.this, true, state.getPriceBeforeDiscount(), state.getTaximeter().discount);
        } else {
            dialog = new EnterPriceDialog(MainActivity.this, true, state.getPriceBeforeDiscount(), state.getDiscount());
        }
        dialog.setListener(new EnterPriceDialog.PriceListener() {
            @Override
            public void onConfirm(final double price, double costPerKm) {
                final TaxiState state = TaxiState.instance;
                state.setPaymentDone(true);
                if (ConnectivityChecks.isTerminalConnected()) {
                    refreshDrawers();
                    try {
                        state.getSettings().executeStep(7, false);
                        if (state.getActiveOrder() != null)
                            terminalServiceManager.getService().setOrderPrice(state.getActiveOrder().orderId, price, order);
                        else
                            terminalServiceManager.getService().setOrderPrice(new OrderIDType(), price, order);
                        // Example: the taximeter summary shows 20.00 and the driver enters 25.00,
                        // so the difference 5.00 opens the extra-fee dialog. Entering 18.00 gives
                        // -2.00 and no dialog.
                        if (state.getTaximeter().isRunning) {
                            if (!state.getTaximeter().isPaused) {
                                controller.notifyTaximeterAction(1);
                                MyApplication.getInstance().showErrorRes(R.string.taximeter_paused);
                            }
                            double difference = price - state.buildTaximeterSummary().price;
                            if (difference > 0) {
                                showExtraFeeDialog(difference);
                            }
                        } else {
                            // Without a taximeter the recorded distance is reset to 0.
                            state.setDistanceMeters(0.0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    showDisconnectedDialog();
                }
            }

            @Override
            public void onCancel() {
                // Cancelling also counts as payment done, which releases whatever waits on that
                // flag.
                TaxiState.instance.setPaymentDone(true);
            }
        });
        state.setPaymentDone(false);
        dialog.show();
    }

    /**
     * Runs SendEndAddressRunnable on a plain thread, so the three-second wait never blocks the UI.
     */
    public void startSendEndAddressThread(int order) {
        new Thread(new SendEndAddressRunnable(order)).start();
    }

    /**
     * Collects receipt data and hands it to the cash-register app as request 6. Depending on a
     * terminal setting, the order price and distance are first taken from the receipt.
     */
    public void showReceiptDialog() {
        ActivityHelper.setOrientationLock(this, true);
        ReceiptDialog dialog = new ReceiptDialog(MainActivity.this);
        dialog.setCancelable(false);
        dialog.setListener(new ReceiptDialog.ReceiptListener() {
            @Override
            public void onError(String msg) {
                ActivityHelper.setOrientationLock(MainActivity.this, false);
                showMessage(getString(R.string.error), msg, true);
            }

            @Override
            public void onSuccess(Receipt receipt) {
                String log = "createReceiptDialog:onNewReceipt: " + receipt;

                TaxiState state = TaxiState.instance;
                state.setPaymentDone(true);
                if (!ConnectivityChecks.isTerminalConnected()) {
                    showDisconnectedDialog();
                    return;
                }
                try {
                    if (TerminalSettings.isOrderPriceDistanceFromReceiptSet()) {
                        // The receipt data's price is used when it is present and above 0;
                        // otherwise the receipt's own price. Example: data price 0.0 and receipt
                        // price 14.50 sends 14.50.
                        double orderPrice = receipt.getReceiptData().getPrice() != null &&
                                receipt.getReceiptData().getPrice().doubleValue() > 0.0
                                ? receipt.getReceiptData().getPrice().doubleValue() : receipt.getPrice().doubleValue();
                        terminalServiceManager.getService().setOrderPrice(state.getActiveOrderId(),
                                orderPrice, 0);
                        // The receipt distance is in km and stored in metres: 12.3 km becomes
                        // 12,300 m.
                        state.setDistanceMeters(receipt.getReceiptData().getDistance() * 1000.0);
                    }

                    pauseTaximeterIfStopped();
                    try {
                        ActivityHelper.setOrientationLock(MainActivity.this, false);
                        Intent intent = new Intent();
                        intent.setAction("com.quanenor.cashregister.CREATE_RECEIPT");
                        intent.putExtra("receipt", receipt);
                        // A random id is sent with each receipt request.
                        intent.putExtra("uniqueId", UUID.randomUUID().toString());
                        startActivityForResult(intent, 6);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel() {
                TaxiState.instance.setPaymentDone(true);
                ActivityHelper.setOrientationLock(MainActivity.this, false);
            }
        });
        dialog.show();
        // Payment is marked not done only after the dialog is shown; success and cancel mark it
        // done again.
        TaxiState.instance.setPaymentDone(false);
    }

    /**
     * Confirms reporting a wrong pickup address to the service.
     */
    public void showWrongAddressDialog() {
        if (ConnectivityChecks.isTerminalConnected()) {
            MessageDialog msgDialog = new MessageDialog(this, getString(R.string.wrong_address), getString(R.string.wrong_address_dialog_message));
            msgDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    refreshDrawers();
                    getTerminalService().reportWrongAddress();
                }
            });

            msgDialog.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            msgDialog.show();
        } else {
            showDisconnectedError();
        }
    }

    /**
     * Runs DelayedActionRunnable on a plain thread so the three-second geocoding wait stays off
     * the UI thread.
     */
    public void startSendStartAddressThread(int order) {
        new Thread(new DelayedActionRunnable(order)).start();
    }

    public void showInfoLogView() {
        centerFragment.setContent("InfoLogViewFrag");
        refreshDrawers();
    }

    /**
     * Sends a discount key for the active order; an empty entry sends "" with amount 0.0.
     */
    public void showDiscountDialog() {
        EnterDiscountKeyDialog dialog = new EnterDiscountKeyDialog(this);
        dialog.setListener(new EnterDiscountKeyDialog.DiscountKeyListener() {
            @Override
            public void onKeyEntered(String key) {
                terminalServiceManager.getService().setDiscountKey(TaxiState.instance.getActiveOrderId(), key, 0.0);
            }

            @Override
            public void onKeyEmpty() {
                terminalServiceManager.getService().setDiscountKey(TaxiState.instance.getActiveOrderId(), "", 0.0);
            }
        });

        dialog.show();
    }

    public void openPreferences() {
        Intent preferences_intent = new Intent(this, PreferencesActivity.class);
        startActivity(preferences_intent);
        refreshDrawers();
    }

    public void showQuestionnairesList() {
        centerFragment.setContent("QuestionnairesListFrag");
        refreshDrawers();
    }

    public void sendStateAndRefresh(int state) {
        // the order flow's almost free (6) and free (8) steps
        if (state == 3) TaxiState.instance.getSettings().executeStep(6, false);
        if (state == 2) TaxiState.instance.getSettings().executeStep(8, false);
        // The state is sent to the service directly, without stateHandler, and the home screen is
        // shown at once.
        getTerminalService().setTerminalState(state);
        showHomeFragment();
    }

    /**
     * Shows the via finish dialog with orientation locked until dismissed.
     */
    public void showViaDialog(ViaType via, ViaFinishDialog.ViaFinishListener listener) {
        ActivityHelper.setOrientationLock(this, true);
        Dialog dialog = new ViaFinishDialog(this, via, listener);
        dialog.setCancelable(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ActivityHelper.setOrientationLock(MainActivity.this, false);
            }
        });
        dialog.show();
    }

    /**
     * Asks for an area id to log into by hand; areaIdRequested lets AREA_ID_CHANGED report a
     * failed manual change.
     */
    public void showAreaIdDialog() {
        EnterDestinationAreaIdDialog dlg = new EnterDestinationAreaIdDialog(MainActivity.this, getString(R.string.enter_area_id));
        dlg.setListener(new EnterDestinationAreaIdDialog.AreaIdListener() {
            @Override
            public void onAreaIdEntered(String num) {
                if (!ConnectivityChecks.isTerminalConnected()) {
                    showDisconnectedDialog();
                    return;
                }
                refreshDrawers();
                try {
                    int number = Integer.parseInt(num);
                    areaIdRequested = true;
                    terminalServiceManager.getService().setAreaId(number);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel() {
            }
        });
        dlg.show();
    }

    public void showMyOrderReservation() {
        centerFragment.setContent("MyOrderReservationFrag");
        refreshDrawers();
    }

    public void showTaxiBalance() {
        centerFragment.setContent("TaxiBalanceFrag");
        refreshDrawers();
    }

    /**
     * Binding completed, so the state that onResume could not check without a service is replayed
     * now.
     */
    @Override
    public void onConnected() {
        checkTerminalState();
    }

    /**
     * Same as showBellDialog but with SKIP; skipping still marks order-flow step 2 without
     * ringing.
     */
    public void showBellWithSkip() {
        if (ConnectivityChecks.isTerminalConnected()) {
            MessageDialog dialog = new MessageDialog(this, AppPreferences.getBellLabel(), getString(R.string.bell_dialog_message));
            dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    refreshDrawers();
                    TaxiState.instance.getSettings().executeStep(2, false);
                    getTerminalService().ringBell();
                }
            });

            dialog.setNegativeButton(R.string.SKIP, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    TaxiState.instance.getSettings().executeStep(2, false);
                }
            });

            dialog.show();
        } else {
            showDisconnectedError();
        }
    }

    public void showLastList() {
        centerFragment.setContent("LastListFrag");
        refreshDrawers();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    // TerminalCallbacks: the names the screens and dialogs call, each led to this activity's own
    // method (aliases of one action lead to the same method).

    @Override
    public void goBack() { showHomeFragment(); }

    @Override
    public void navigateBack() { showHomeFragment(); }

    @Override
    public void handleBackButton() { showHomeFragment(); }

    @Override
    public void handleBackPressed() { showHomeFragment(); }

    @Override
    public void handleBackButtonPressed() { showHomeFragment(); }

    @Override
    public void onBackButtonPressed() { showHomeFragment(); }

    @Override
    public void finishInstructions() { showHomeFragment(); }

    @Override
    public void onPaymentFinished() { showHomeFragment(); }

    @Override
    public ConnectionCallbacks getConnectionCallbacks() { return getTerminalService(); }

    @Override
    public ConnectionCallbacks getConnection() { return getTerminalService(); }

    @Override
    public ConnectionCallbacks getService() { return getTerminalService(); }

    @Override
    public ConnectionCallbacks getTerminalController() { return getTerminalService(); }

    @Override
    public ConnectionCallbacks getMessageService() { return getTerminalService(); }

    @Override
    public ConnectionCallbacks getPanicHandler() { return getTerminalService(); }

    // Asks the service for the dashboard again; nothing happens while it is not bound.
    @Override
    public TerminalCallbacks.Dashboard getDashboard() {
        return () -> {
            ConnectionCallbacks connectionCallbacks = getTerminalService();
            if (connectionCallbacks != null) {
                connectionCallbacks.requestDashboard();
            }
        };
    }

    @Override
    public void showLastOrders() { showLastList(); }

    @Override
    public void openLastOrders() { showLastList(); }

    @Override
    public void showShifts() { showShiftList(); }

    @Override
    public void openShifts() { showShiftList(); }

    @Override
    public void showLogs() { showInfoLogView(); }

    @Override
    public void showInfoLog() { showInfoLogView(); }

    @Override
    public void showDashboard() { showDashboardView(); }

    @Override
    public void showInstructions() { showInstructionView(); }

    @Override
    public void openInstructions() { showInstructionView(); }

    @Override
    public void showQuestionnaires() { showQuestionnairesList(); }

    @Override
    public void openQuestionnaires() { showQuestionnairesList(); }

    @Override
    public void showOrdersHistory() { showHistoryView(); }

    @Override
    public void openOrdersHistory() { showHistoryView(); }

    @Override
    public void showVouchersHistory() { showPaymentHistory(); }

    @Override
    public void openPaymentHistory() { showPaymentHistory(); }

    @Override
    public void showBillsHistory() { showBillHistory(); }

    @Override
    public void openBillHistory() { showBillHistory(); }

    @Override
    public void showDriverStatements() { showDriverStatementHistory(); }

    @Override
    public void openDriverStatementHistory() { showDriverStatementHistory(); }

    @Override
    public void showCardPaymentsHistory() { showCardPaymentHistory(); }

    @Override
    public void openCardPaymentHistory() { showCardPaymentHistory(); }

    @Override
    public void showSumUpHistory() { showSumupPaymentHistory(); }

    @Override
    public void openSumUpPaymentHistory() { showSumupPaymentHistory(); }

    @Override
    public void showBalance() { showTaxiBalance(); }

    @Override
    public void openBalance() { showTaxiBalance(); }

    @Override
    public void showBlockedTaxi() { showBlockedTaxiList(); }

    @Override
    public void openBlockedTaxi() { showBlockedTaxiList(); }

    @Override
    public void showInvoice() { showInvoiceForm(); }

    @Override
    public void openInvoice() { showInvoiceForm(); }

    @Override
    public void showLawyer() { showLawyerLink(); }

    @Override
    public void openLawyer() { showLawyerLink(); }

    @Override
    public void showCheckPrice() { showCheckPriceDialog(); }

    @Override
    public void openCheckPrice() { showCheckPriceDialog(); }

    @Override
    public void turnOff() { showCloseApplicationDialog(); }

    @Override
    public void switchTerminal() { showApplicationSwitchDialog(); }

    @Override
    public void onSwitchClicked() { showApplicationSwitchDialog(); }

    @Override
    public void showDriverPreferences() { showMyPreferences(); }

    @Override
    public void openDriverPreferences() { showMyPreferences(); }

    @Override
    public void showCashRegisterAdvertisement() { showCashRegisterAdvertise(); }

    @Override
    public void openCashRegisterAdvertisement() { showCashRegisterAdvertise(); }

    @Override
    public void showSettings() { openPreferences(); }

    @Override
    public void openSettings() { openPreferences(); }

    @Override
    public void showOrderTaxi() { showAddOrderDialog(); }

    @Override
    public void openOrderTaxi() { showAddOrderDialog(); }

    @Override
    public void showMessages() { showMessageView(); }

    @Override
    public void showSmsMessages() { showMessageView(); }

    @Override
    public void showAreas() { showAreaView(); }

    @Override
    public void showTermOrders() { showTermView(); }

    @Override
    public void showStock() { showStockList(); }

    @Override
    public void showStockWhileTracking() { showStockListSimple(); }

    @Override
    public void showStands() { showStandDialog(); }

    @Override
    public void openStand() { showStandDialog(); }

    @Override
    public void showBillForm() { showBill(); }

    @Override
    public void showMessage(String message, boolean error) { showMessageBox(message, error); }

    @Override
    public void showOrderDetails() { showMyOrder(); }

    @Override
    public void openOrderDetails() { showMyOrder(); }

    /**
     * The order id is not read; the current order view opens.
     */
    @Override
    public void showOrder(OrderIDType orderId) { showMyOrder(); }

    @Override
    public void showReservationDetails() { showMyOrderReservation(); }

    @Override
    public void showOrderOnMap() { openOrderMap(); }

    @Override
    public void showTravelTime(OrderIDType orderId) { showTravelTimeDialog(orderId); }

    @Override
    public void openTravelTime(OrderIDType orderId) { showTravelTimeDialog(orderId); }

    @Override
    public void reportWrongAddress() { showWrongAddressDialog(); }

    @Override
    public void ringBell() { showBellDialog(); }

    @Override
    public void sendCustomerNotification() { showBellDialog(); }

    @Override
    public void customerInCar(OrderIDType orderId) { showCustomerInCarDialog(orderId); }

    @Override
    public void reportCustomerInCar(OrderIDType orderId) { showCustomerInCarDialog(orderId); }

    @Override
    public void reportNoCustomer() { confirmNoCustomer(); }

    @Override
    public void showTimeToFree() { showNoCustomerDialog(); }

    @Override
    public void setTimeToFree() { showNoCustomerDialog(); }

    @Override
    public void showFreeTimeScreen() { showNoCustomerDialog(); }

    @Override
    public void editTimer() { showNoCustomerDialog(); }

    /**
     * The order id is not read; the end-time dialog works on TaxiState.
     */
    @Override
    public void releaseOrderToFreeTime(OrderIDType orderId) { showWhenEndDialog(); }

    @Override
    public void showDestinationArea() { showDestinationAreaDialog(); }

    @Override
    public void selectDestinationArea() { showDestinationAreaDialog(); }

    @Override
    public void selectArea() { showAreaIdDialog(); }

    @Override
    public void openManualAreaLogin() { showAreaIdDialog(); }

    /**
     * True makes the address request action 3, which also starts Waze once set.
     */
    @Override
    public void showDestinationAddress(boolean destination) { showAddressDialog(destination); }

    @Override
    public void showPriceForOrder(int action) { showPaymentByCashDialog(action); }

    @Override
    public void enterOrderPrice(int action) { showPaymentByCashDialog(action); }

    @Override
    public void showPriceForCashRegister() { showReceiptDialog(); }

    @Override
    public void enterPriceWithCashRegister() { showReceiptDialog(); }

    @Override
    public void showCashRegister() { startCashRegisterPayment(); }

    @Override
    public void openCashRegister() { startCashRegisterPayment(); }

    @Override
    public void showDiscount() { showDiscountDialog(); }

    @Override
    public void showVoucherPayment() { showPaymentButtonsFragment(); }

    @Override
    public void payWithVoucher() { showPaymentButtonsFragment(); }

    @Override
    public void showVoucher() { showPaymentButtonsFragment(); }

    /**
     * The overload with a timestamp stores it as the tariff rule; the others clear it.
     */
    @Override
    public void showVoucherPayment(OrderTimestamp timestamp) { showPaymentButtonsForTariff(timestamp); }

    @Override
    public void showCardPayment() { showPaymentByCard(); }

    @Override
    public void payWithCreditCard() { showPaymentByCard(); }

    @Override
    public void showSumUpPayment() { showPaymentBySumup(); }

    @Override
    public void payWithSumUp() { showPaymentBySumup(); }

    // The Sawa payment link comes from the dispatch server (PAYMENT_REPLY_RECEIVED opens it through
    // showPaymentLink); the service has no request of its own for it, so the driver is told to wait.
    @Override
    public void showSawaPayment() {
        refreshDrawers();
        if (ConnectivityChecks.isTerminalConnected()) {
            MyApplication.getInstance().showInfoRes(R.string.sawa_payment_link_from_dispatcher);
        } else {
            showDisconnectedDialog();
        }
    }

    @Override
    public void payWithSawa() { showSawaPayment(); }

    @Override
    public void onVerificationSucceeded() { showPaymentFragment(); }

    @Override
    public void requestPriceConfirmation(DriverInfo price) { requestConfirmPrice(price); }

    @Override
    public void cancelOrder() { showDriverDialog(); }

    @Override
    public void transferOrder() { showTransferOrder(); }

    @Override
    public void reportBadOrder() { showBadOrderDialog(); }

    @Override
    public void cancelReservation(OrderIDType orderId) { showCancelReservationDialog(orderId); }

    @Override
    public void cancelOrderReservation(OrderIDType orderId) { showCancelReservationDialog(orderId); }

    @Override
    public void closeReservation(OrderIDType orderId) { showCloseReservationDialog(orderId); }

    @Override
    public void closeOrderReservation(OrderIDType orderId) { showCloseReservationDialog(orderId); }

    @Override
    public void changeTaxiState(int state, boolean ask) { showStateDialog(state, ask); }

    @Override
    public void changeTaxiStatus(int state, boolean ask) { showStateDialog(state, ask); }

    @Override
    public void showTaxiOnMap(int taxiNumber, double latitude, double longitude, int state, boolean isPanicAppeal) {
        openTaxiMap(taxiNumber, latitude, longitude, state, isPanicAppeal);
    }

    @Override
    public void showNotConnected() { showDisconnectedDialog(); }

    @Override
    public void showNoConnectionInfo() { showDisconnectedDialog(); }

    @Override
    public void showViaFinishDialog(ViaType via, ViaFinishDialog.ViaFinishListener listener) { showViaDialog(via, listener); }

    @Override
    public void showOrderVias(OrderType order, OrderDetailsVia.ViaActionListener listener) { showViaPassengersDialog(order, listener); }

    // Called just before Waze or the maps app is opened: the menus are closed behind it.
    @Override
    public void onStartExternalNavigation() { refreshDrawers(); }

    // Opens the maps app with no target (zero coordinates count as missing there).
    @Override
    public void startNavigationWithoutDestination(boolean alert) {
        // The alert flag is not read.
        NavigationHelper.openGoogleNavigation(this, 0.0, 0.0);
    }

    // Called just before a short message is stored and sent: the menus are closed behind it.
    @Override
    public void onShortMessageSend() { refreshDrawers(); }

    /**
     * Checks the SEND_SMS permission off the UI thread and requests it when the terminal sends SMS
     * itself or the mode in this setting is on. The answer returns to onRequestPermissionsResult
     * with code 9999.
     */
    public class PermissionRequestTask extends AsyncTask<Void, Void, Void> {
        private void showPermissionError() {
            showFatalError(R.string.error, R.string.send_sms_permissions_close_app_message);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if ((AppPreferences.isUseTaxiTerminalForSendingSMS() || TerminalSettings.isAreasInZtpModeEnabled())
                    && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.SEND_SMS)
                    != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // After an earlier denial the rationale check is true and the request is
                    // repeated. On first use the prompt flag is stored and the request made. If
                    // neither applies, the system will not ask again, so the app closes through
                    // showFatalError on the UI thread.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.SEND_SMS)) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.SEND_SMS}, 9999);
                    } else if (!AppPreferences.isSendSmsPermissionPromptWasShown()) {
                        AppPreferences.setSendSmsPermissionPromptWasShown(true);
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.SEND_SMS}, 9999);
                    } else {
                        runOnUiThread(() -> showPermissionError());
                    }
                } else {
                    // Before Android M permissions are granted at install, but the request is
                    // still made.
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.SEND_SMS}, 9999);
                }
            }
            return null;
        }
    }

    /**
     * Reverse-geocodes the current location and sends the street as an order from the street. Mode
     * 8 skips geocoding and sends the text it was given.
     */
    private class GeocodeTask extends AsyncTask<Void, Void, Address> {
        private String arg = "";
        private double latitude = 0.0;
        private double longitude = 0.0;
        private final int mode;
        private final boolean show;

        public GeocodeTask(int mode, String arg, boolean show) {
            this.mode = mode;
            this.arg = arg;
            this.show = show;
        }

        @Override
        protected Address doInBackground(Void... params) {
            // Latitude and longitude stay 0.0 when mode is 8 or no location is known, and those
            // zeros are what the service receives.
            if (mode != 8) {
                Location location = TaxiState.instance.getLocation();
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    List<Address> addresses = new GeocoderFacade(AppPreferences.getReverseGeocoderType()).reverse(latitude, longitude);
                    // Only the first geocoder result is used.
                    if (addresses.size() > 0) {
                        return addresses.get(0);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Address address) {
            if (address != null && !TextUtils.isEmpty(address.getStreet())) {
                // Street plus house number when one exists: "Main" and "5" give "Main 5", an empty
                // house number gives "Main".
                arg = address.getStreet() + (!address.getHouseNumber().equals("") ? " " + address.getHouseNumber() : "");
                TaxiState.instance.setDestinationAddress(address);
            } else {
                // Without a street the destination address is cleared and a warning shown, and the
                // text passed in is sent as it was.
                TaxiState.instance.setDestinationAddress(null);
                MyApplication.getInstance().showError(getString(R.string.address_geocoding_warning));
            }
            if (terminalServiceManager.getService() != null)
                terminalServiceManager.getService().setOrderFromStreet(mode, arg, show, latitude, longitude, 0);
            else {
                MyApplication.getInstance().showError(getString(R.string.unknown_error));
            }
        }
    }

    /**
     * Sends the current location's address as the destination with a three-second limit; any
     * failure falls back to finishing the chain given by order.
     */
    private class DelayedActionRunnable implements Runnable {
        private final int order;

        public DelayedActionRunnable(int order) {
            this.order = order;
        }

        /**
         * Order 1 applies the pending state, order 2 finishes closing, and any other value does
         * nothing. These are the same continuations DESTINATION_ADDRESS_CHANGED runs for actions 1
         * and 2.
         */
        private void applyFallbackState() {
            if (order == 1) {
                stateHandler.applyState();
            } else if (order == 2) {
                secondStateHandler.finishClose();
            }
        }

        @Override
        public void run() {
            controller.notifyShowProgressDialogGeocoding(true);
            ExecutorService es = Executors.newSingleThreadExecutor();
            Future<Void> future = es.submit(new ReverseGeocodeCallable(TaxiState.instance.getLocation(), order));
            try {
                // A timeout, an interruption or the callable's "Address not found" (wrapped in an
                // ExecutionException) all land in the catch block.
                future.get(3, TimeUnit.SECONDS);
            } catch (Exception err) {
                runOnUiThread(() -> applyFallbackState());
            }
            // shutdownNow interrupts a lookup still running after the timeout; the progress dialog
            // is then hidden on every path.
            es.shutdownNow();
            controller.notifyShowProgressDialogGeocoding(false);
        }
    }

    /**
     * Sends the current location's street as an order from the street with a three-second limit,
     * falling back to the chain given by order when that fails.
     */
    private class SendEndAddressRunnable implements Runnable {
        private final int order;

        public SendEndAddressRunnable(int order) {
            this.order = order;
        }

        private void applyFallbackState() {
            if (order == 1) {
                stateHandler.applyState();
            } else if (order == 2) {
                secondStateHandler.finishClose();
            }
        }

        @Override
        public void run() {
            controller.notifyShowProgressDialogGeocoding(true);
            ExecutorService es = Executors.newSingleThreadExecutor();
            try {
                final TaxiState state = TaxiState.instance;
                // Throwing here reuses the same fallback path as a geocoder timeout.
                if (state.getLocation() == null) {
                    throw new Exception("Location is null");
                }
                es.submit(new SendStartAddressCallable(state.getLocation(), order)).get(3, TimeUnit.SECONDS);
            } catch (Exception e) {
                String log = "Falied to send end address: " + e.toString();
                runOnUiThread(() -> applyFallbackState());
            }
            es.shutdownNow();
            controller.notifyShowProgressDialogGeocoding(false);
        }

    }

    /**
     * Reverse-geocodes a location and sends the first address as the destination with the given
     * order code. Throwing when there is no location or no address makes the waiting future fail,
     * which triggers the caller's fallback.
     */
    private class ReverseGeocodeCallable implements Callable<Void> {
        private final Location location;
        private final int order;

        public ReverseGeocodeCallable(Location location, int order) {
            this.location = location;
            this.order = order;
        }

        private void sendAddress(final List<Address> addresses) {
            ConnectionCallbacks connectionCallbacks = getTerminalService();
            if (connectionCallbacks != null) {
                connectionCallbacks.setDestinationAddress(addresses.get(0), order);
            }
        }

        @Override
        public Void call() {
            if (location != null) {
                GeocoderFacade geocoder = new GeocoderFacade(AppPreferences.getReverseGeocoderType());
                final List<Address> addresses = geocoder.reverse(location.getLatitude(), location.getLongitude());
                if (addresses.size() > 0) {
                    // The send is posted to the UI thread because the service is used there.
                    runOnUiThread(() -> sendAddress(addresses));
                    return null;
                }
            }
            throw new IllegalStateException("Address not found");
        }
    }

    /**
     * Reverse-geocodes a location and always sends something: with no result a blank Address is
     * used, so a reply comes back even without a street. It is sent as setOrderFromStreet mode 5
     * with the given order code.
     */
    private class SendStartAddressCallable implements Callable<Void> {
        private final Location location;
        private final int order;

        public SendStartAddressCallable(Location location, int order) {
            this.location = location;
            this.order = order;
        }

        @Override
        public Void call() {
            // A null location sends nothing and returns normally, so no fallback runs.
            if (location != null) {
                GeocoderFacade geocoder = new GeocoderFacade(AppPreferences.getReverseGeocoderType());
                final List<Address> addresses = geocoder.reverse(location.getLatitude(), location.getLongitude());

                Address address = new Address();

                if (addresses.size() > 0) {
                    address = addresses.get(0);
                }

                final String result = address.getStreet() + (!address.getHouseNumber().equals("") ? " " + address.getHouseNumber() : "");

                Runnable sender = new Runnable() {
                    @Override
                    public void run() {
                        ConnectionCallbacks connectionCallbacks = getTerminalService();
                        if (connectionCallbacks != null) {
                            connectionCallbacks.setOrderFromStreet(5, result, false, location.getLatitude(), location.getLongitude(), order);
                        }
                    }
                };
                runOnUiThread(sender);
            }
            return null;
        }
    }

    /**
     * Turns every registered broadcast into UI. The state change is handled on its own first, then
     * the rest go through one chain matched by action name.
     */
    private class MainActivityReceiver extends BroadcastReceiver {
        public final MainActivity activity;

        public MainActivityReceiver(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * Any source chosen in the advanced dialog is geocoded and sent.
         */
        private void geocodeAndClose(int sourceStateId, String query) {
            new GeocodeTask(sourceStateId, query, true).execute();
            ActivityHelper.setOrientationLock(MainActivity.this, false);
        }

        private void closeAfterDismiss(DialogInterface d) {
            ActivityHelper.setOrientationLock(MainActivity.this, false);
        }

        /**
         * In paid mode only source 7 is geocoded and sent; other choices just close the dialog.
         */
        private void geocodeIfSeven(int sourceStateId, String query) {
            if (sourceStateId == 7)
                new GeocodeTask(sourceStateId, query, true).execute();
            ActivityHelper.setOrientationLock(MainActivity.this, false);
        }

        private void closeDialog(DialogInterface d) {
            ActivityHelper.setOrientationLock(MainActivity.this, false);
        }

        /**
         * Advanced mode asks for the order source, paid mode asks in its paid form, and otherwise
         * the current location is sent at once as mode 5.
         */
        private void showOrderFromStreetDialog(boolean advanced, boolean payed) {
            if (advanced) {
                ActivityHelper.setOrientationLock(MainActivity.this, true);
                final SelectOrderSourceDialog dlg = new SelectOrderSourceDialog(MainActivity.this, Boolean.FALSE);
                dlg.setListener((sourceStateId, query) -> geocodeAndClose(sourceStateId, query));
                dlg.setOnDismissListener(d -> closeAfterDismiss(d));
                dlg.setCancelable(false);
                dlg.show();
            } else if (payed) {
                ActivityHelper.setOrientationLock(MainActivity.this, true);
                final SelectOrderSourceDialog dlg = new SelectOrderSourceDialog(MainActivity.this, Boolean.TRUE);
                dlg.setListener((sourceStateId, query) -> geocodeIfSeven(sourceStateId, query));
                dlg.setOnDismissListener(d -> closeDialog(d));
                dlg.setCancelable(false);
                dlg.show();
            } else {
                new GeocodeTask(5, "", true).execute();
            }
        }

        /**
         * After the price-failure dialog closes, the chain continues as on success: action 1
         * checks transactions and action 2 checks receipt payment.
         */
        private void onPriceDialogDismissed(int action, DialogInterface dialog) {
            if (action == 1) {
                stateHandler.checkTransactions();
            } else if (action == 2) {
                secondStateHandler.checkReceiptPayment();
            }
        }

        /**
         * After the payment-method failure dialog closes, the chain continues as on success:
         * action 1 checks invoices and action 2 checks transactions.
         */
        private void onPaymentDialogDismissed(int action, DialogInterface dialog) {
            if (action == 1) {
                stateHandler.checkInvoices();
            } else if (action == 2) {
                secondStateHandler.checkTransactions();
            }
        }

        /**
         * After a mileage failure, the chains go on only when the setting says mileage errors are
         * ignored; otherwise they stop here.
         */
        private void onMileageDialogDismissed(int action, DialogInterface dialog) {
            if (action == 1) {
                if (!TerminalSettings.isCarMileageErrorIgnored())
                    stateHandler.checkOrderStatus();
            } else if (action == 2 && !TerminalSettings.isCarMileageErrorIgnored()) {
                secondStateHandler.checkInvoices();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String log = "onReceive " + intent.getAction();

            // This is not part of the else-if chain below; a state change is always handled first.
            if (intent.getAction().equals("com.quanenor.terminal.TERMINAL_STATE_CHANGED")) {
                int state = intent.getExtras().getInt("state");
                boolean deviceLocationTypeIsGps = intent.getBooleanExtra("fromStreet", false);
                boolean orderFromStreetExist = intent.getBooleanExtra("orderFromStreetExist", false);
                int destinationAreaId = intent.getIntExtra("destinationAreaId", 255);
                int oldState = intent.getExtras().getInt("previousState");
                updateLayoutForState(state);
                SharedPreferences prefs = getSharedPreferences("SharedPreferences_ConfigurationBundle", MODE_PRIVATE);
                // The destination area is asked for only on entering state 4 from another state,
                // with the GPS flag set, no area (255) reported, and the configuration not saying
                // otherwise ("true" by default).
                if (state == 4 && oldState != 4 && deviceLocationTypeIsGps && destinationAreaId == 255 &&
                        prefs.getString("AskForDestinationAreaIdWhenEnteringBusyState", "true").equals("true")) {
                    showDestinationAreaDialog();
                }

                TaxiState taxiState = TaxiState.instance;
                // While the terminal is blocked, the block details are shown after every state
                // change.
                if (taxiState.isActive()) {
                    // A session start in a year below 2037 is shown as date and time; any later
                    // year is shown as blocked until the end of time.
                    String sessionInfo = DateUtils.getYear(taxiState.getSessionStart()) < 2037
                            ? new SimpleDateFormat("dd.MM.yyyy, HH:mm").format(taxiState.getSessionStart())
                            : getString(R.string.blocked_until_end_of_time);

                    String msg = String.format(getString(R.string.blockadeInfo), sessionInfo);

                    // The session id is used as the block reason and added only when non-empty.
                    String blockadeReason = taxiState.getSessionId();
                    if (!blockadeReason.equals("")) {
                        msg += " " + String.format(getString(R.string.blockadeReasonLabel), blockadeReason);
                    }

                    MessageDialog messageDialog = new MessageDialog(MainActivity.this, getString(R.string.blockade), msg);
                    messageDialog.highlight();
                    messageDialog.show();
                }

                boolean orderFromStreetUsed = TerminalSettings.isOrderFromStreetUsed();
                boolean orderFromStreetUsedAdvancedMode = prefs.getString("UseOrderFromStreetAdvancedMode", "false").equals("true");
                boolean orderFromStreetUsedPayedMode = prefs.getString("UseOrderFromStreetPayedMode", "false").equals("true");

                final OrderType activeOrder = taxiState.getActiveOrder();

                // In state 4 with the GPS flag set, the order-from-street dialog opens when that
                // feature is used and no such order exists yet. Otherwise, if geocoding is on, the
                // location is geocoded into the destination address in the background.
                if (state == 4 && deviceLocationTypeIsGps) {
                    if (orderFromStreetUsed && !orderFromStreetExist) {
                        runOnUiThread(() -> showOrderFromStreetDialog(orderFromStreetUsedAdvancedMode, orderFromStreetUsedPayedMode));
                    } else if (TerminalSettings.isOrderFromStreetGeocodingEnabled()) {
                        new ReverseGeocodeTask(address -> {
                            if (address != null && !TextUtils.isEmpty(address.getStreet())) {
                                TaxiState.instance.setDestinationAddress(address);
                            } else {
                                TaxiState.instance.setDestinationAddress(null);
                            }
                        }).execute(new Void[0]);
                    }
                }

                // "showMyOrder" speaks the accepted order if enabled and shows it (or home while
                // tracking). Otherwise home is shown on status 0 or any actual change.
                if (intent.getBooleanExtra("showMyOrder", false)) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    boolean voiceNotificationsEnabled = preferences.getBoolean("pref_key_voice_notifications_new_order", false);
                    if (voiceNotificationsEnabled && SpeechEngine.getInstance().isSpeakable() && activeOrder != null) {
                        QueueTask task = new QueueTask(System.currentTimeMillis());
                        task.enqueue(new Utterance(1, activeOrder.getAcceptedSpeech(MainActivity.this)));
                        ActionQueue.getInstance().enqueue(task);
                    }
                    if (!taxiState.isTracking()) {
                        showMyOrder();
                    } else {
                        showHomeFragment();
                    }
                } else if (state == 0 || state != oldState) {
                    showHomeFragment();
                }
                // Any state change ends the agreement wait.
                dismissAgreementDialog();
            }

            if (intent.getAction().equals("com.quanenor.terminal.INVALID_API_VERSION")) {
                final int maxVersion = intent.getExtras().getInt("maxVersion");
                final String message = String.format(getString(R.string.wrong_api_version_warning), Integer.valueOf(maxVersion));
                MessageDialog messageDialog = new MessageDialog(MainActivity.this, getString(R.string.error), message);
                messageDialog.setPositiveButton(R.string.ACTUALIZE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The download URL ends in the version number: max version 42 gives
                        // ".../download-terminal/android2/v42.apk".
                        String url = AppPreferences.getUpdateAddress() + "/download-terminal/android2/v" + maxVersion + ".apk";
                        DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                ActivityHelper.setOrientationLock(MainActivity.this, true);
                            }
                        };
                        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                ActivityHelper.setOrientationLock(MainActivity.this, false);
                            }
                        };
                        UpdateDownloadTask updateDownloadTask = new UpdateDownloadTask(MainActivity.this, url,
                                showListener, dismissListener);
                        updateDownloadTask.execute(new String[0]);
                    }
                });
                messageDialog.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                messageDialog.show();
            } else if (intent.getAction().equals("com.quanenor.terminal.INVALID_LICENSE_NUMBER")) {
                new MessageDialog(MainActivity.this, getString(R.string.error), getString(R.string.wrong_licence_number_warning)).show();
            } else if (intent.getAction().equals("com.quanenor.terminal.CLOSE_APPLICATION")) {
                // Closing is allowed: stop the service and finish. Otherwise a photo may be
                // required first, or the reason is shown as an urgent message.
                if (intent.getBooleanExtra("closedAllowed", false)) {
                    stopService(new Intent(MainActivity.this, ConnectionService.class));
                    MainActivity.this.finish();
                } else if (intent.getBooleanExtra("takePhoto", false)) {
                    showTakePhotoDialog(intent.getStringExtra("message"));
                } else {
                    showMessageBox(intent.getStringExtra("message"), true);
                }
            } else if (intent.getAction().equals("com.quanenor.terminal.TAKE_ORDER_REPLY_RECEIVED")) {
                if (intent.getBooleanExtra("acceptance", false)) {
                    MyApplication.getInstance().showSuccessRes(R.string.order_has_been_selected);
                } else {
                    String note = intent.getStringExtra("note");
                    if (note.equals("")) {
                        MyApplication.getInstance().showErrorRes(R.string.request_rejected);
                    } else {
                        MyApplication.getInstance().showInfo(note);
                    }
                }
            } else if (intent.getAction().equals("com.quanenor.terminal.ASSIGN_TO_SHIFT_REPLY_RECEIVED")) {
                if (intent.getBooleanExtra("succeed", false)) {
                    MessageDialog messageDialog = new MessageDialog(MainActivity.this, getString(R.string.success), intent.getStringExtra("msg"));
                    messageDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            controller.notifyShiftsChanged();
                        }
                    });
                    messageDialog.show();
                } else {
                    MessageDialog messageDialog = new MessageDialog(MainActivity.this, getString(R.string.error), intent.getStringExtra("msg"));
                    messageDialog.highlight();
                    messageDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            controller.notifyShiftsChanged();
                        }
                    });
                    messageDialog.show();
                }
            } else if (intent.getAction().equals("com.quanenor.terminal.SHOW_PROGRESS_DIALOG_CONNECTING")) {
                if (intent.getBooleanExtra("show", false)) {
                    showConnectingDialog();
                } else {
                    dismissConnectingDialog(intent.getBooleanExtra("showConnectionInfo", true));
                }
            } else if (intent.getAction().equals("com.quanenor.terminal.SHOW_PROGRESS_DIALOG_GEOCODING")) {
                if (intent.getBooleanExtra("show", false)) {
                    showGeocodingDialog();
                } else {
                    dismissGeocodingDialog();
                }
            } else if (intent.getAction().equals("com.quanenor.terminal.SHOW_NEW_ORDER_RECEIVED_DIALOG")) {
                showNewOrderDialog();
            } else if (intent.getAction().equals("com.quanenor.terminal.SHOW_NEW_ORDER_RESERVATION_RECEIVED_DIALOG")) {
                showNewOrderReservationDialog();
            } else if (intent.getAction().equals("com.quanenor.terminal.SHOW_NEW_ORDER_TERM_RESERVATION_RECEIVED_DIALOG")) {
                showNewOrderTermReservationDialog();
            } else if (intent.getAction().equals("com.quanenor.terminal.VOUCHER_ASK_FOR_CONFIRM_PRICE_REPLAY_RECEIVED")) {
                boolean accepted = intent.getBooleanExtra("accepted", false);
                String response = intent.getStringExtra("response");

                // The price reply ends both the wait dialog with its timer and a pending
                // keep-waiting question.
                dismissAgreementWait();
                if (cancelOrderWaitDialog != null) {
                    cancelOrderWaitDialog.dismiss();
                    cancelOrderWaitDialog = null;
                }
                // A rejection shows the server's response after a colon and line break when
                // present.
                if (accepted) {
                    MyApplication.getInstance().showSuccessRes(R.string.ask_for_confirm_price_accepted);
                } else {
                    String msg = getString(R.string.ask_for_confirm_price_rejected);
                    if (response != null && response.length() != 0)
                        msg += ":\n" + response;
                    showMessageBox(msg, false);
                }
            } else if (intent.getAction().equals("com.quanenor.terminal.CANCEL_ORDER_REPLY_RECEIVED")) {
                boolean accepted = intent.getBooleanExtra("accepted", false);
                int state = intent.getIntExtra("state", 2);
                String response = intent.getStringExtra("response");

                // The cancel reply closes the agreement wait and any keep-waiting question.
                dismissAgreementDialog();
                if (cancelOrderDialog != null) {
                    cancelOrderDialog.dismiss();
                    cancelOrderDialog = null;
                }
                if (accepted) {
                    MyApplication.getInstance().showSuccessRes(R.string.order_was_canceled);
                    // An accepted cancel moves the terminal to the state from the reply, 2 when
                    // the extra is missing.
                    terminalServiceManager.getService().setTerminalState(state);
                } else {
                    String msg = getString(R.string.order_cancellation_rejected);
                    if (response != null && response.length() != 0)
                        msg += "\n" + response;
                    showMessageBox(msg, false);
                }
            } else if (intent.getAction().equals("com.quanenor.terminal.CANCEL_ORDER_RESERVATION_REPLY_RECEIVED")) {
                boolean accepted = intent.getBooleanExtra("accepted", false);
                String response = intent.getStringExtra("response");
                if (accepted) {
                    MyApplication.getInstance().showSuccessRes(R.string.order_reservation_was_canceled);
                } else {
                    showMessageBox(response, false);
                }
            } else if (intent.getAction().equals("com.quanenor.terminal.CLOSE_ORDER_RESERVATION_REPLY_RECEIVED")) {
                boolean accepted = intent.getBooleanExtra("accepted", false);
                String response = intent.getStringExtra("response");
                if (accepted) {
                    MyApplication.getInstance().showSuccessRes(R.string.order_reservation_was_closed);
                } else {
                    showMessageBox(response, false);
                }
            } else if (intent.getAction().equals("com.quanenor.terminal.CANCEL_ORDER_TERM_RESERVATION_REPLY_RECEIVED")) {
                boolean accepted = intent.getBooleanExtra("accepted", false);
                String response = intent.getStringExtra("response");
                if (accepted) {
                    MyApplication.getInstance().showSuccessRes(R.string.order_term_reservation_was_canceled);
                } else {
                    showMessageBox(response, false);
                }
            } else if (intent.getAction().equals("com.quanenor.terminal.SHOW_ORDER_DATA_MODIFIED_DIALOG")) {
                showOrderChangedDialog();
            } else if (intent.getAction().equals("com.quanenor.terminal.SHOW_STAND_ID_CHANGED_QUESTION")) {
                // A missing stand id defaults to 65535, the logout value used in
                // showStandLoginDialog.
                showStandLoginDialog(intent.getIntExtra("standID", 0xFFFF), intent.getBooleanExtra("login", false));
            } else if (intent.getAction().equals("com.quanenor.terminal.SHOW_MESSAGE_BOX")) {
                // The stored error is cleared so checkTerminalState does not show the same text
                // again on resume.
                TaxiState.instance.setErrorInfo(null, 0);
                String msg = intent.getStringExtra("message");
                int type = intent.getIntExtra("type", 0);
                // Type 2 is blocking, 0 plain, 3 asks for a photo, and anything else is
                // highlighted.
                if (type == 2) {
                    showBlockingMessage(msg);
                } else if (type == 0) {
                    showMessageBox(msg, false);
                } else if (type == 3) {
                    showTakePhotoDialog(msg);
                } else {
                    showMessageBox(msg, true);
                }
            } else if (intent.getAction().equals("com.quanenor.terminal.SHOW_TOO_SLOW_ALERT")) {
                showTooSlowDialog(intent.getStringExtra("message"));
            } else if (intent.getAction().equals("com.quanenor.terminal.AREA_ID_CHANGED")) {
                // Only a reply to a destination area the driver typed is checked. A mismatch with
                // the stored id is an error; a match marks order-flow step 4.
                if (destinationAreaIdRequested) {
                    int newDestAreaId = intent.getIntExtra("destinationAreaID", 255);
                    if (MainActivity.this.destinationAreaId != newDestAreaId) {
                        new MessageDialog(MainActivity.this, getString(R.string.error), getString(R.string.incorect_destination_area_id)).show();
                    } else {
                        MyApplication.getInstance().showSuccessRes(R.string.destination_area_id_set);
                        TaxiState.instance.getSettings().executeStep(4, false);
                    }
                    destinationAreaIdRequested = false;
                    boolean destinationIdChanged = intent.getBooleanExtra("destinationAreaIdChange", false);
                    // After a changed destination area the home screen opens, with tracking off
                    // and the setting on.
                    if (destinationIdChanged && !TaxiState.instance.isTracking() && TerminalSettings.isStockShownOnDestinationAreaIdSet()) {
                        showHomeFragment();
                    }
                }
                if (areaIdRequested) {
                    boolean manually = intent.getBooleanExtra("areaIdChangedManualy", false);
                    boolean succeed = intent.getBooleanExtra("areaIdChangedSucceed", false);
                    String response = intent.getStringExtra("response");
                    // Only a manual change that failed is reported.
                    if (manually && !succeed) {
                        new MessageDialog(MainActivity.this, getString(R.string.error), response).show();
                    }
                    areaIdRequested = false;
                }
            } else if (intent.getAction().equals("com.quanenor.terminal.ORDER_PRICE_SET_REPLY_RECEIVED")) {
                boolean succeed = intent.getBooleanExtra("succeed", false);
                final int action = intent.getIntExtra("action", 0);
                if (!succeed) {
                    MessageDialog messageDialog = new MessageDialog(MainActivity.this, getString(R.string.error), getString(R.string.set_order_price_failed));
                    messageDialog.setOnDismissListener(dialog -> onPriceDialogDismissed(action, dialog));
                    messageDialog.show();
                } else {
                    MyApplication.getInstance().showSuccessRes(R.string.set_order_price_succeed);
                    // Action 1 continues the state chain with checkTransactions, action 2 the
                    // close chain with checkReceiptPayment; 0 continues nothing.
                    if (action == 1) {
                        stateHandler.checkTransactions();
                        String log2 = "ORDER_PRICE_SET_REPLY_RECEIVED " + intent.getAction();
                    } else if (action == 2) {
                        secondStateHandler.checkReceiptPayment();
                    }
                }
            } else if (intent.getAction().equals("com.quanenor.terminal.SET_ORDER_PAYMENT_METHOD_REPLY_RECEIVED")) {
                boolean succeed = intent.getBooleanExtra("succeed", false);
                final int action = intent.getIntExtra("action", 0);
                if (!succeed) {
                    MessageDialog messageDialog = new MessageDialog(MainActivity.this, getString(R.string.error), getString(R.string.set_order_payment_method_failed));
                    messageDialog.setOnDismissListener(dialog -> onPaymentDialogDismissed(action, dialog));
                    messageDialog.show();
                } else {
                    MyApplication.getInstance().showSuccessRes(R.string.set_order_payment_method_succeed);
                    if (action == 1) {
                        stateHandler.checkInvoices();
                    } else if (action == 2) {
                        secondStateHandler.checkTransactions();
                    }
                }
            } else if (intent.getAction().equals("com.quanenor.terminal.SET_CAR_MILEAGE_REPLY_RECEIVED")) {
                boolean succeed = intent.getBooleanExtra("succeed", false);
                final int action = intent.getIntExtra("action", 0);
                String response = intent.getStringExtra("response");
                if (!succeed) {
                    MessageDialog messageDialog = new MessageDialog(MainActivity.this, getString(R.string.error), response);
                    messageDialog.setOnDismissListener(dialog -> onMileageDialogDismissed(action, dialog));
                    messageDialog.show();
                } else {
                    MyApplication.getInstance().showSuccessRes(R.string.car_mileage_saved);
                    if (action == 1) {
                        stateHandler.checkOrderStatus();
                    } else if (action == 2) {
                        secondStateHandler.checkInvoices();
                    }
                }
            } else if (intent.getAction().equals("com.quanenor.terminal.CUSTOMER_IN_CAR_REPLAY_RECEIVED")) {
                MyApplication.getInstance().showSuccessRes(R.string.set_customer_in_car_succeed);
            } else if (intent.getAction().equals("com.quanenor.terminal.BELL_REPLY_RECEIVED")) {
                showMessageBox(intent.getStringExtra("message"), false);
            } else if (intent.getAction().equals("com.quanenor.terminal.AREA_PAUSE_RECEIVED")) {
                showMessageBox(intent.getStringExtra("message"), false);
            } else if (intent.getAction().equals("com.quanenor.terminal.GPS_FORCE_CLOSE_APPLICATION")) {
                showFatalError(R.string.error, R.string.gps_off_dialog_message);
            } else if (intent.getAction().equals("com.quanenor.terminal.EMPTY_LIST_CLOSE_APPLICATION_ON_CLICK")) {
                showFatalError(R.string.error, R.string.disabled_empty_list);
            } else if (intent.getAction().equals("com.quanenor.terminal.SEND_SMS_PERMISSION_FORCE_CLOSE_APPLICATION")) {
                showFatalError(R.string.error, R.string.send_sms_permissions_close_app_message);
            } else if (intent.getAction().equals("com.quanenor.terminal.GPS_ALLOW_MOCK_LOCATION")) {
                showFatalError(R.string.error, R.string.gps_fake_location_enabled_open_settings);
            } else if (intent.getAction().equals("com.quanenor.terminal.SERVER_FORCE_CLOSE_APPLICATION")) {
                terminalServiceManager.getService().disconnect();
            } else if (intent.getAction().equals("com.quanenor.SET_TIME_TO_FREE_REPLY_RECEIVED")) {
                if (intent.getBooleanExtra("accepted", false)) {
                    MyApplication.getInstance().showSuccessRes(R.string.time_to_free_accepted);
                } else {
                    showMessageBox(getString(R.string.time_to_free_rejected), false);
                }
            } else if (intent.getAction().equals("com.quanenor.SET_TRAVEL_TIME_REPLY_RECEIVED")) {
                if (intent.getBooleanExtra("accepted", false)) {
                    MyApplication.getInstance().showSuccessRes(R.string.travel_time_accepted);
                } else {
                    showMessageBox(getString(R.string.travel_time_rejected), false);
                }
            } else if (intent.getAction().equals("com.quanenor.ORDER_FLOW_EXECUTION_STEP")) {
                int step = intent.getIntExtra("step", 0);
                runOrderFlowStep(step);
            } else if (intent.getAction().equals("com.quanenor.terminal.PANIC_BUTTON_APPEAL_RECEIVED")) {
                int taxiId = intent.getIntExtra("taxiId", 0);
                double latitude = intent.getDoubleExtra("lat", 0.0);
                double longitude = intent.getDoubleExtra("lng", 0.0);
                String carDescription = intent.getStringExtra("carDescription");
                showPanicAppeal(taxiId, latitude, longitude, carDescription);
            } else if (intent.getAction().equals("com.quanenor.terminal.SERVER_SEND_SMS")) {
                String number = intent.getStringExtra("number");
                String body = intent.getStringExtra("body");
                boolean sendByPhoneIfServerFailed = intent.getBooleanExtra("sendByPhoneIfServerFailed", false);
                sendServerSms(number, body, sendByPhoneIfServerFailed);
            } else if (intent.getAction().equals("com.quanenor.terminal.SEND_LOG")) {
                String msg = intent.getStringExtra("log");
                sendLog(msg);
            } else if (intent.getAction().equals("com.quanenor.terminal.SHOW_NEW_ORDER_RESERVATION_ACCEPTED_DIALOG")) {
                final OrderType order = (OrderType) intent.getParcelableExtra("order");
                showReservationAccepted((OrderType) intent.getParcelableExtra("order"),
                        intent.getBooleanExtra("accepted", false),
                        intent.getBooleanExtra("forced", false),
                        intent.getStringExtra("reason"));
            } else if (intent.getAction().equals("com.quanenor.ORDER_TERM_RESERVATION_ACCEPTED")) {
                showTermReservationAccepted((OrderType) intent.getParcelableExtra("order"),
                        intent.getBooleanExtra("accepted", false),
                        intent.getBooleanExtra("forced", false),
                        intent.getStringExtra("reason"));
            } else if (intent.getAction().equals("com.quanenor.terminal.VIEW_PAGER_CENTER_CURRENT_FRAGMENT")) {
                updateLogBar();
            } else if (intent.getAction().equals("android.intent.action.BATTERY_LOW")) {
                showMessageBox(getString(R.string.battery_low_warning), true);
            } else if (intent.getAction().equals("com.quanenor.terminal.VOICE_NOTIFICATIONS_INITIALIZATION_COMPLETED")) {
                checkTtsInstall();
            } else if (intent.getAction().equals("com.quanenor.terminal.DISPLAY_BASIC_VERSION_ENABLED_CHANGE")) {
                boolean useBasicVersion = intent.getBooleanExtra("basicVersionEnabled", false);
                saveBasicVersion(useBasicVersion);
                updateButtonsVisibility();
            } else if (intent.getAction().equals("com.quanenor.terminal.TAXIMETER_ZONE_CHANGED")) {
                int zone = intent.getIntExtra("zone", 1);
                showZoneDialog(zone);
            } else if (intent.getAction().equals("com.quanenor.terminal.DESTINATION_ADDRESS_CHANGED")) {

                boolean succeed = intent.getBooleanExtra("succeed", false);
                int action = intent.getIntExtra("action", 0);
                double lat = intent.getDoubleExtra("lat", 0.0);
                double lng = intent.getDoubleExtra("lng", 0.0);

                // Action 0 only reports; 3 reports and starts Waze at the returned point; 1 and 2
                // continue the state or close chain.
                if (action == 0) {
                    if (succeed) {
                        MyApplication.getInstance().showNotice(getString(R.string.destination_address_has_been_set));
                    } else {
                        showMessageBox(getString(R.string.destination_addres_has_not_been_set), true);
                    }
                } else if (action == 3) {
                    if (succeed) {
                        MyApplication.getInstance().showNotice(getString(R.string.destination_address_has_been_set));
                        NavigationHelper.showWazeNavigation(activity, lat, lng);
                    } else {
                        showMessageBox(getString(R.string.destination_addres_has_not_been_set), true);
                    }
                } else if (action == 1) {
                    stateHandler.applyState();
                } else if (action == 2) {
                    secondStateHandler.finishClose();
                }
            } else if (intent.getAction().equals("com.quanenor.terminal.ROOTED_DEVICE_FORCE_CLOSE_APPLICATION")) {
                showFatalError(R.string.error, R.string.rooted_device_force_close_application);
            } else if (intent.getAction().equals("com.quanenor.terminal.SHOW_WHEN_END_DIALOG")) {
                showWhenEndDialog();
            } else if (intent.getAction().equals("com.quanenor.terminal.SHOW_CONFIRM_CODE_DIALOG")) {
                showConfirmCodeDialog((ViaPassengerType) intent.getParcelableExtra("viaPassenger"),
                        intent.getExtras().getDouble("distance"),
                        intent.getExtras().getLong("time"));
            } else if (intent.getAction().equals("com.quanenor.terminal.SHOW_WHEN_PICKUP_DIALOG")) {
                showWhenPickupDialog();
            } else if (intent.getAction().equals("com.quanenor.terminal.SHOW_SET_ORDER_PRICE_DIALOG")) {
                showSetOrderPriceDialog();
            } else if (intent.getAction().equals("com.quanenor.terminal.SHOW_STILL_AT_WORK_DIALOG")) {
                showStillAtWork(TaxiState.instance.getPriorityLevel());
            } else if (intent.getAction().equals("com.quanenor.terminal.INITIALIZATION_COMPLETED")) {
                boolean onRestore = intent.getBooleanExtra("serverRestarted", false);
                // With a websocket address and a last order in this session, the service is asked
                // for that order again.
                if (!AppPreferences.getWsAddress().isEmpty() && TaxiState.instance.getLastOrderId() != null) {
                    // Asks for the last order again, when this session had one; setDriver(int)
                    // is the driver choice only.
                    terminalServiceManager.getService().onOrderSelected(TaxiState.instance.getLastOrderId());
                }
                // Only the first enabled question runs. The car details dialog can still lead on
                // to the mileage question when it is confirmed.
                if (AppPreferences.isShowCarDetailsDialog()) {
                    showCarDetailsIfNeeded();
                } else if (AppPreferences.isShowAskForCarMileageDialog()) {
                    checkDailyReset();
                } else if (AppPreferences.isShowAskForDriverDialog()) {
                    showVehicleChooser(onRestore);
                }
                // The delayed cash-register check and the SMS permission check run after every
                // completed initialisation.
                scheduleTaxiStartup();
                new PermissionRequestTask().execute();
            } else if (intent.getAction().equals("com.quanenor.terminal.SET_DISCOUNT_KEY_REPLY_RECEIVED")) {
                if (intent.getBooleanExtra("succeed", false)) {
                    MyApplication.getInstance().showNotice(getString(R.string.discount_key_has_been_set));
                } else {
                    String msg = intent.getStringExtra("message");
                    showMessageBox(msg, true);
                }
            } else if (intent.getAction().equals("com.quanenor.terminal.SET_ORDER_FROM_STREET_REPLY_RECEIVED")) {
                final int action = intent.getIntExtra("action", 0);
                // Action 1 finishes the state change and action 2 finishes closing, as in the
                // geocoding fallbacks.
                if (action == 1) {
                    stateHandler.applyState();
                } else if (action == 2) {
                    secondStateHandler.finishClose();
                }
            } else if (intent.getAction().equals("com.quanenor.terminal.PAYMENT_REPLY_RECEIVED")) {
                double amount = intent.getDoubleExtra("amount", 0.0);
                String code = intent.getStringExtra("code");
                String link = intent.getStringExtra("link");
                showPaymentLink(amount, code, link);
            }
        }
    }

}
