/*
 * Hosts the terminal's central screen: child fragments for the status bar, state bar and main
 * content, plus a sliding notification banner over them. Broadcasts received between onResume and
 * onPause either rebuild the child fragments for the current taxi status or turn incoming
 * messages, stock orders and dashboard messages into NotificationItem objects in a priority queue.
 * Only one banner is shown at a time in currentNotification. It is hidden by a timer or a button,
 * and the end of its hide animation polls the next item, so the queue drains one banner after
 * another. The show button's handler depends on the item kind and opens a dialog, the message view
 * or the dashboard view.
 */
package com.quanenor.terminal.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.dialogs.StockOrderDialog;
import com.quanenor.terminal.database.Message;
import com.quanenor.terminal.database.SmsMessageDao;
import com.quanenor.terminal.database.TextMessageDao;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.types.TextMessageType;
import com.quanenor.terminal.util.DateUtils;
import com.quanenor.terminal.util.NavigationHelper;
import com.quanenor.terminal.util.SoundPlayer;
import com.quanenor.terminal.util.SoundPlayer.NotificationEvent;
import com.quanenor.terminal.util.TerminalSettings;

import app.task.ActionQueue;
import app.speech.queue.QueueTask;
import app.speech.queue.Utterance;
import app.media.SpeechEngine;
import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class CenterFragment extends Fragment {

    private Context context;
    private TerminalBroadcaster statusBarHelper;

    private TerminalCallbacks host;
    /**
     * Loaded in onCreate and read by the NotificationItem constructors, so items must not be built
     * before onCreate has run.
     */
    private String newMessageTitle = null;
    private String newDashboardTitle = null;
    /**
     * Set in onResume and cleared in onPause; StateReceiver returns early when it is null, so a
     * broadcast delivered after pausing does nothing.
     */
    private StateReceiver stateReceiver = null;
    /**
     * Tag of the fragment placed in the content frame; it starts as "HomeFrag" and is changed by
     * setContent or by the tracking swap in setupContent.
     */
    private String currentContent = null;

    /**
     * Both animations are shared by every banner; dismissNotification installs a fresh listener on
     * hideAnimation each time it runs.
     */
    private Animation hideAnimation;
    private Animation showAnimation;

    private View notificationView;

    private View rootView;

    // kind: 0 = order on stock, 1 = text message, 2 = dashboard message
    private class NotificationItem {
        private int kind = 1;
        public String title = "";
        public String body = "";
        public String warning = "";
        public String date = "";
        /**
         * Holds the thread id for kind 1, the order id for kind 0 and the message id for kind 2;
         * the kind 0 and kind 1 click handlers act only when it is non-zero.
         */
        private long time = 0;
        /**
         * Speech text for the order; it is set only by the order constructor and stays null for
         * the other kinds.
         */
        private String detail = null;
        private OrderType order = null;
        private TextMessageType textMessage = null;

        public NotificationItem(Message message) {
            this.kind = 1;

            String label = message.getThreadLabel(context);
            // A non-empty label is appended after a colon, so the label "Dispatch" gives "<new
            // message title>: Dispatch"; a null or empty label leaves the title alone.
            this.title = newMessageTitle +
                    (TextUtils.isEmpty(label)? "": ": " + label);
            this.body = message.getContent();
            // "HH:mm" is a 24-hour clock, so 9:05 pm is shown as "21:05".
            this.date = new SimpleDateFormat("HH:mm").format(message.getDate());
            this.time = message.getThreadId();
        }

        public NotificationItem(OrderType order) {
            this.order = order;

            // This file stores the full-address flag as a string, so the flag is compared with the
            // text "true" below and not read as a boolean.
            SharedPreferences prefs = getActivity().getSharedPreferences("SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE);

            this.kind = 0;

            // A state of 16 selects the reserved-order title and any other state uses the plain
            // on-stock title; getBackgroundColor makes the same check for the colour.
            this.title = getActivity().getString((order.state == 16)?
                R.string.term_reserved_order_on_stock_notification_title:
                R.string.order_on_stock_notification_title);

            String showFullAddressInOnStockState = prefs.getString("ShowFullAddressInOnStockState", "false");

            // The choice is made in order of priority: the full-address flag wins, then the
            // area-only setting, and otherwise the full description is used.
            if (showFullAddressInOnStockState.equals("true")) {
                this.body = order.getFromFullAddress();
            } else if (TerminalSettings.isOnlyAreaIdInOnStockOrdersShown()) {
                this.body = order.getFromName();
            } else {
                this.body = order.getFromFullDescription();
            }

            // The area preference is included in the match only when the setting is on and the
            // order state is 2.
            boolean areaPreferenceChecked =
                TerminalSettings.isAreaPreferenceCheckedOnStock() &&
                (order.state == 2);

            // Every key stored in the MyPreferences file counts as a checked preference, whatever
            // value is stored under it.
            Set<String> preferencesChecked =
                getActivity().getSharedPreferences("SharedPreferences_MyPreferences",
                    Context.MODE_PRIVATE).getAll().keySet();
            // A mismatch only fills warning; the order is still queued, and showNextNotification
            // shows the warning line only when this text is non-empty.
            if (!order.matchesPreferences(preferencesChecked, areaPreferenceChecked)) {
                this.warning = getString(R.string.adapter_item_term_order_preferences_not_satisfied);
            }

            this.date = new SimpleDateFormat("HH:mm").format(order.pickupDate);
            this.time = order.orderId.orderId;

            // Text for the voice announcement; showNextNotification speaks it instead of playing
            // the chime when voice notifications are on and the text is not empty.
            this.detail = order.getOnStockSpeech(getActivity());
        }

        public NotificationItem(TextMessageType message) {
            this.kind = 2;

            this.title = newDashboardTitle;
            this.body = message.text;
            this.date = new SimpleDateFormat("HH:mm").format(message.date);

            this.time = message.messageId;

            // Kept for the dashboard click handler, which marks this message read and hands it to
            // TaxiState.
            this.textMessage = message;
        }

        /**
         * Kinds 1 and 2 share the new-message colour; kind 0 picks the reserved colour when the
         * order state is 16 and the on-stock colour otherwise.
         */
        public int getBackgroundColor() {
            if (kind != 0) {
                return R.color.notification_box_bg_new_msg;
            }

            if (order != null && order.state == 16) {
                return R.color.notification_box_bg_term_reserved_order_on_stock;
            } else {
                return R.color.notification_box_bg_order_on_stock;
            }
        }

        public long getTime() {
            return time;
        }

        /**
         * Display time in milliseconds before the hide timer fires: 10000 for orders and dashboard
         * messages, 15000 for text messages.
         */
        public int getDuration() {
            return (kind == 0) || (kind == 2)? 10000: 15000;
        }

        /**
         * Maps orders to the on-stock sound and both message kinds to the message sound; any other
         * kind value falls through to UNDEFINED.
         */
        public NotificationEvent getChannel() {
            switch (kind) {
                case 0:
                    return NotificationEvent.NEW_ORDER_ON_STOCK;
                case 1:
                case 2:
                    return NotificationEvent.NEW_MESSAGE;
            }

            return NotificationEvent.UNDEFINED;
        }

        public TextMessageType getTextMessage() {
            return textMessage;
        }

        public int getKind() {
            return kind;
        }
    }

    /**
     * The comparator looks only at kind, so orders (0) come out before text messages (1) and those
     * before dashboard messages (2). Items of the same kind compare equal, and PriorityQueue does
     * not promise arrival order among equal elements.
     */
    private final PriorityQueue<NotificationItem> notificationQueue =
            new PriorityQueue<NotificationItem>(20, new Comparator<NotificationItem>() {
                @Override
                public int compare(NotificationItem left, NotificationItem right) {
                    if (left.getKind() != right.getKind()) {
                        if (left.getKind() < right.getKind()) {
                            return -1;
                        } else if (left.getKind() > right.getKind()) {
                            return 1;
                        }
                    }

                    return 0;
                }
            });
    /**
     * Null means no banner is active; enqueueNotification uses this to decide whether to start
     * showing at once.
     */
    private NotificationItem currentNotification = null;
    /**
     * At most one pending hide timer is kept here; scheduleHide replaces it and cancelHideTimer
     * cancels and clears it.
     */
    private Timer hideTimer = null;

    /**
     * Builds one transaction that adds the bars and the content fragment for the given status,
     * removes the listed tags and commits. Any non-zero status counts as an active one.
     */
    private void setupContent(int taxiStatus) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        List<String> removeTags = new ArrayList<String>();

        if (taxiStatus != 0) {
            TaxiState taxiState = TaxiState.instance;

            // While tracking, the full home fragment is replaced by the simple one, and the new
            // tag is also stored through setTokenValue.
            if (taxiState.isTracking()
             && "HomeFrag".equals(currentContent)) {
                currentContent = "HomeSimpleFrag";
                taxiState.setTokenValue(currentContent);
            }

            FragmentHelper.addFragment(fragmentManager, transaction,
                R.id.fragment_center_status_bar_fragment_frame, "StatusBarFrag");
            FragmentHelper.addFragment(fragmentManager, transaction,
                R.id.fragment_center_state_bar_fragment_frame, "StateBarFrag");
            FragmentHelper.addFragment(fragmentManager, transaction,
                R.id.fragment_center_content_fragment_frame, currentContent);

            // Restarts the banner chain when nothing is active or the banner view is hidden.
            if (currentNotification == null || notificationView.getVisibility() != View.VISIBLE) {
                showNextNotification();
            }
        } else {
            // With status 0 only the content frame is filled, and the status bar fragment is
            // queued for removal.
            removeTags.add("StatusBarFrag");

            FragmentHelper.addFragment(fragmentManager, transaction,
                R.id.fragment_center_content_fragment_frame, currentContent);
        }

        FragmentHelper.removeFragments(fragmentManager, transaction, removeTags);

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        // Allows the commit even after the activity has saved its state, since this method is also
        // called from broadcast handling.
        transaction.commitAllowingStateLoss();
    }

    /**
     * A new item waits in the queue while a banner is up; it is shown when the current banner's
     * hide animation ends.
     */
    private void enqueueNotification(NotificationItem notification) {
        notificationQueue.add(notification);

        if (currentNotification == null) {
            showNextNotification();
        }
    }

    /**
     * Starts the hide animation only. The banner is hidden and the next item polled in
     * onAnimationEnd, so until then currentNotification still points at the item being hidden.
     */
    private void dismissNotification() {
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                notificationView.setVisibility(View.GONE);
                notificationView.setOnClickListener(null);

                // Chains to the next queued item; when the queue is empty this sets
                // currentNotification to null.
                showNextNotification();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        notificationView.startAnimation(hideAnimation);
    }

    /**
     * Drops only pending items; the banner that is showing stays until it is dismissed.
     */
    private void clearNotifications() {
        notificationQueue.clear();
    }

    private void showNextNotification() {
        // poll returns null on an empty queue, and that null is what lets the next
        // enqueueNotification show its item at once.
        currentNotification = notificationQueue.poll();
        if (currentNotification != null) {
            ((TextView) rootView.findViewById(R.id.fragment_center_notification_title)).setText(currentNotification.title);
            ((TextView) rootView.findViewById(R.id.fragment_center_notification_date)).setText(currentNotification.date);
            ((TextView) rootView.findViewById(R.id.fragment_center_notification_body)).setText(currentNotification.body);

            TextView warning = (TextView )rootView.findViewById(R.id.fragment_center_notification_warning);
            if (currentNotification.warning.equals("")) {
                warning.setVisibility(View.GONE);
            }
            else {
                warning.setText(currentNotification.warning);
                warning.setVisibility(View.VISIBLE);
            }

            // Cleared when the order is spoken, so the chime is not also played at the end of this
            // method.
            boolean autoSpeechEnabled = true;

            if (currentNotification.getKind() == 0) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

                if (SpeechEngine.getInstance().isSpeakable()) {
                    // Speech is queued only when the engine can speak, the voice preference is on
                    // and the order has non-empty speech text; otherwise the usual chime plays.
                    if (prefs.getBoolean("pref_key_voice_notifications_new_order_on_stock", false) && !currentNotification.detail.equals("")) {
                        QueueTask task = new QueueTask(System.currentTimeMillis());
                        Utterance speech = new Utterance(1, currentNotification.detail);

                        task.enqueue(speech);

                        ActionQueue.getInstance().enqueue(task);
                        autoSpeechEnabled = false;
                    }
                }

                // Each kind installs its own handler on the same show button, replacing the
                // previous banner's handler.
                notificationView.findViewById(R.id.fragment_center_notification_show_button)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if ((currentNotification != null) && (currentNotification.getTime() != 0)) {
                                cancelHideTimer();

                                // Dismissal only starts the animation, so currentNotification
                                // still refers to this order when the dialog is built on the next
                                // lines.
                                dismissNotification();

                                final StockOrderDialog dialog = new StockOrderDialog(getActivity(), currentNotification.order);
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        // clearDetails runs whenever the dialog closes, however it
                                        // is closed.
                                        dialog.clearDetails();
                                    }
                                });
                                dialog.show();
                            }
                        }
                    });
            } else if (currentNotification.getKind() == 1) {
                notificationView.findViewById(R.id.fragment_center_notification_show_button)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if ((currentNotification != null) && (currentNotification.getTime() != 0)) {
                                TaxiState taxiState = TaxiState.instance;

                                // The thread id is passed as a string through setPriceText before
                                // the selection broadcast is sent.
                                taxiState.setPriceText(String.valueOf(currentNotification.getTime()));

                                statusBarHelper.notifyNotificationMessageThreadIdSelected();

                                cancelHideTimer();

                                dismissNotification();

                                SmsMessageDao dao = new SmsMessageDao(context);
                                dao.open();

                                // Loads the unread incoming messages of this thread, hands them to
                                // NavigationHelper and then marks the thread read, so they are not
                                // loaded as unread again.
                                ArrayList<Message> messages = dao.loadUnreadIncoming(String.valueOf(currentNotification.getTime()));
                                NavigationHelper.sendTextMessages(getActivity(), messages);

                                dao.markThreadRead(String.valueOf(currentNotification.getTime()));
                                dao.flush();

                                // The message view is opened only when the stored value is not
                                // already "MessageViewFrag".
                                if (!"MessageViewFrag".equals(taxiState.getPinCode())) {
                                    host.showMessageView();
                                }
                            }
                        }
                    });
            } else if (currentNotification.getKind() == 2) {
                notificationView.findViewById(R.id.fragment_center_notification_show_button)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Dashboard items are checked for a stored message instead of a
                            // non-zero time.
                            if ((currentNotification != null) && (currentNotification.getTextMessage() != null)) {
                                TaxiState taxiState = TaxiState.instance;
                                taxiState.setLastTextMessage(currentNotification.getTextMessage());

                                statusBarHelper.notifyNotificationDashboardSelected();

                                cancelHideTimer();

                                dismissNotification();

                                TextMessageDao dao = new TextMessageDao(context);
                                dao.open();
                                // Marks just this message read, by its id, before the dashboard
                                // view is shown.
                                dao.markRead(currentNotification.getTextMessage().messageId);
                                dao.flush();

                                // The dashboard view is opened only when the stored value is not
                                // already "DashboardViewFrag".
                                if (!"DashboardViewFrag".equals(taxiState.getPinCode())) {
                                    host.showDashboardView();
                                }
                            }
                        }
                    });

            }

            notificationView.setVisibility(View.VISIBLE);
            notificationView.setBackgroundResource(currentNotification.getBackgroundColor());
            notificationView.startAnimation(showAnimation);

            // The banner stays up for the kind's duration; a text message, for example, is hidden
            // after 15000 ms unless a button dismisses it first.
            scheduleHide(currentNotification.getDuration());
            if (autoSpeechEnabled) {
                SoundPlayer.playNotification(getActivity(), currentNotification.getChannel());
            }
        }
    }

    /**
     * Cancels any earlier timer first, so only the newest banner's timer can fire.
     */
    private void scheduleHide(int duration) {
        cancelHideTimer();
        final Timer timer = new Timer();
        hideTimer = timer;

        TimerTask hideTask = new TimerTask() {
            @Override
            public void run() {
                // The task cancels its own Timer to end that timer's background thread.
                timer.cancel();
                // The timer runs off the UI thread; the dismissal is posted to the UI thread, and
                // it is skipped when the fragment is no longer attached.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissNotification();
                        }
                    });
                }
            }
        };

        hideTimer.schedule(hideTask, duration);
    }

    private void cancelHideTimer() {
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Both the context and the host come from the activity; the host cast fails unless the
        // activity implements TerminalCallbacks.
        this.context = getActivity();
        host = (TerminalCallbacks )getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps the queue, currentContent and titles across activity
        // recreation; only the views are rebuilt in onCreateView.
        setRetainInstance(true);

        context = getActivity();

        host = (TerminalCallbacks )getActivity();

        currentContent = "HomeFrag";

        String orderOnStockTitle =
            getActivity().getString(R.string.order_on_stock_notification_title);

        newMessageTitle = getActivity().getString(R.string.new_text_msg_notification_title);
        newDashboardTitle = getActivity().getString(R.string.new_dashboard_msg_notification_title);

        // Slide animations for hiding the banner upward and showing it from the top, shared by all
        // banners.
        hideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_top);
        showAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A new broadcaster and view hierarchy are made each time the view is created, and the
        // notification code uses rootView and notificationView from here.
        statusBarHelper = new TerminalBroadcaster(getActivity());
        rootView = inflater.inflate(R.layout.fragment_center, container, false);

        notificationView = rootView.findViewById(R.id.fragment_center_notification_layout);

        rootView.findViewById(R.id.fragment_center_notification_remove_all_button)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The queue is cleared before dismissing, so the chain started by the hide
                    // animation finds nothing to show next.
                    clearNotifications();

                    cancelHideTimer();
                    dismissNotification();

                    // The press is also recorded in TaxiState as the current uptime in seconds.
                    TaxiState.instance.setLastPositionTime(DateUtils.uptimeSeconds());
                }
            });

        return rootView;
    }

    private class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String traceMessage = "onReceive " + intent.getAction();
            // onPause clears stateReceiver, so a broadcast still being delivered after that
            // returns here.
            if (stateReceiver == null) {
                return;
            }

            String action = intent.getAction();
            if ( action.equals("com.quanenor.terminal.TERMINAL_STATE_CHANGED")) {
                Bundle extras = intent.getExtras();
                // The "state" extra is passed to setupContent, where a value of 0 and any non-zero
                // value build different layouts.
                int taxiStatus = extras.getInt("state");

                setupContent(taxiStatus);
            }

            if (action.equals("com.quanenor.terminal.NEW_MESSAGES_RECEIVED")) {
                Bundle extras = intent.getExtras();
                ArrayList<Message> notificationLines = extras.getParcelableArrayList("messages");

                // Each message in the list is queued as its own kind-1 item.
                for (Message message : notificationLines) {
                    NotificationItem item = new NotificationItem(message);
                    item.kind = 1;

                    enqueueNotification(new NotificationItem(message));
                }
            }

            if (action.equals("com.quanenor.terminal.NEW_ORDERS_ON_STOCK")) {
                Bundle extras = intent.getExtras();
                ArrayList<OrderType> orders = extras.getParcelableArrayList("orders");

                ArrayList<OrderType> actualOrders = new ArrayList<OrderType>();

                for (OrderType order: orders) {
                    if (!TerminalSettings.isMarketButtonShownForOrder(order)) {
                        continue;
                    }

                    // Orders hidden by the market-button setting, and the order matching the last
                    // order id in TaxiState, are left out.
                    if (!order.orderId.isSameId(TaxiState.instance.getLastOrderId())) {
                        actualOrders.add(order);
                    }
                }

                // Nothing happens when no orders remain or stock handling in the terminal is
                // disabled.
                if ((actualOrders.size() > 0) &&
                    !TerminalSettings.isStockInTerminalDisabled()) {
                    // When banners are turned off or the skip timeout has passed, only the sound
                    // is played and no banner is queued.
                    if (!TerminalSettings.isOrderOnStockNotificationShown() ||
                        TerminalSettings.isStockOrderSkipTimeoutPassed()) {
                        SoundPlayer.playNotification(getActivity(), NotificationEvent.NEW_ORDER_ON_STOCK);
                    } else {
                        for (OrderType order: actualOrders) {
                            enqueueNotification(new NotificationItem(order));
                        }
                    }

                    // Quick stock opens the dialog for the first remaining order only, whether or
                    // not banners were queued.
                    if (TerminalSettings.isQuickStockEnabled()) {
                        final StockOrderDialog dialog = new StockOrderDialog(getActivity(), actualOrders.get(0));
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                dialog.clearDetails();
                            }
                        });
                        dialog.show();
                        SoundPlayer.playNotification(getActivity(), NotificationEvent.NEW_ORDER_ON_STOCK);
                    }
                }
            }

            if (action.equals("com.quanenor.terminal.DASHBOARD_CHANGED")) {
                Bundle extras = intent.getExtras();
                TextMessageType message = extras.getParcelable("message");

                // A broadcast without a message extra is ignored.
                if (message != null) {
                    enqueueNotification(new NotificationItem(message));
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removes the receiver for all four actions and clears the field the receiver checks.
        getActivity().unregisterReceiver(stateReceiver);
        stateReceiver = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // One receiver is registered once for each action, and all four arrive in onReceive.
        stateReceiver = new StateReceiver();
        ContextCompat.registerReceiver(getActivity(), stateReceiver,
                new IntentFilter("com.quanenor.terminal.TERMINAL_STATE_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), stateReceiver,
                new IntentFilter("com.quanenor.terminal.NEW_MESSAGES_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), stateReceiver,
                new IntentFilter("com.quanenor.terminal.NEW_ORDERS_ON_STOCK"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), stateReceiver,
                new IntentFilter("com.quanenor.terminal.DASHBOARD_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // The layout is rebuilt from the current status on every resume, since state broadcasts
        // sent while paused were not received.
        TaxiState taxiState = TaxiState.instance;
        setupContent(taxiState.getTaxiStatus());
    }

    public String getCurrentContent() {
        return currentContent;
    }

    /**
     * Rebuilds the layout with the new content. The stored value is updated and the change
     * broadcast only when the name differs from taxiState.getPinCode().
     */
    public void setContent(String fragmentName) {
        String traceMessage = "setContent " + fragmentName;
        currentContent = fragmentName;

        TaxiState taxiState = TaxiState.instance;
        setupContent(taxiState.getTaxiStatus());

        if (!fragmentName.equals(taxiState.getPinCode())) {
            taxiState.setTokenValue(fragmentName);

            statusBarHelper.notifyViewPagerCenterCurrentFragment();
        }
    }
}
