/*
 * Lists term orders taken from TaxiState in one of three forms: in full through OrderAdapter, as
 * per-area counts, or as a short summary with the count and the minutes to the closest pickup. A
 * second tab lists reserved orders. The fragment asks the activity's service for term orders, and
 * the receiver refills the shared lists from TaxiState when TERM_ORDERS_CHANGED arrives.
 * refreshViews then updates adapter content, sets which tabs and lists are visible from tabMode
 * and two display flags, and marks orders as seen. onResume registers the receiver, shows a
 * spinner and retries the request every second until a service is available; onPause stops the
 * retries, unregisters and dismisses any open reservation dialog.
 */
package com.quanenor.terminal.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.dialogs.OrderDetailsDialog;
import com.quanenor.terminal.activity.dialogs.TermReservationDialog;
import com.quanenor.terminal.activity.others.TermAreaAdapter;
import com.quanenor.terminal.activity.others.TermAreaAdapter.Area;
import com.quanenor.terminal.activity.others.OrderAdapter;
import com.quanenor.terminal.activity.others.SimpleOrderAdapter;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.service.ConnectionCallbacks;
import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.types.Slot;
import com.quanenor.terminal.util.ActivityHelper;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.DateUtils;
import com.quanenor.terminal.util.TerminalSettings;

import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TermListFragment extends Fragment {
    private ImageView progressIcon;
    private View progressView;

    /**
     * Called at the start of updateTabs, so every refreshViews ends the spinner started by
     * showProgress; updateTabs then restores the list visibility that showProgress hid.
     */
    private void hideProgress() {
        progressView.setVisibility(View.GONE);
        progressIcon.clearAnimation();
    }

    /**
     * Handles four actions in separate ifs; an intent has one action, so at most one branch runs.
     */
    private class TermListReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String message = "onReceive " + intent.getAction();
            // The field is null between onPause and the next onResume, so intents delivered in
            // that window are dropped.
            if (receiver == null) return;

            // A change of term order ids redraws from the current lists and then asks the service
            // for fresh data.
            if (intent.getAction().equals("com.quanenor.terminal.TERM_ORDERS_IDS_CHANGED")) {
                refreshViews();
                requestServiceRefresh();
            }
            // Przychodzi nowa lista termów
            if (intent.getAction().equals("com.quanenor.terminal.TERM_ORDERS_CHANGED")) {
                // The lists are cleared and refilled in place because the adapters were
                // constructed with these list objects. Summaries are rebuilt from the new
                // termOrders before refreshViews redraws.
                termOrders.clear();
                TaxiState taxiState = TaxiState.instance;
                List<OrderType> orders = taxiState.getSortedOrders();
                termOrders.addAll(orders);
                updateSummaries();
                reservationOrders.clear();
                List<OrderType> secondaryOrders = taxiState.getSecondaryOrders();
                reservationOrders.addAll(secondaryOrders);
                refreshViews();
            }
            // These two actions only trigger a new request; the lists themselves are refilled when
            // TERM_ORDERS_CHANGED is received.
            if (intent.getAction().equals("com.quanenor.terminal.CANCEL_ORDER_TERM_RESERVATION_REPLY_RECEIVED")) {
                requestServiceRefresh();
            }
            if (intent.getAction().equals("com.quanenor.ORDER_TERM_RESERVATION_ACCEPTED")) {
                requestServiceRefresh();
            }
        }
    }

    /**
     * Captured in onCreate and used where getActivity() may return null.
     */
    protected FragmentActivity hostActivity;
    /**
     * Replaced by a new instance in each onResume.
     */
    protected TermListReceiver receiver = new TermListReceiver();
    protected TerminalBroadcaster termOrdersController;
    /**
     * Read from shared preferences in onCreate. fullInfoVisible chooses the list over the short
     * summary, and onlyAreaInfoVisible, together with it, puts per-area counts into that list.
     */
    protected boolean fullInfoVisible = false;
    protected boolean onlyAreaInfoVisible = false;
    /**
     * Final lists passed to the adapters; their contents change only by clear and addAll, and the
     * references never change.
     */
    protected final List<OrderType> termOrders = new ArrayList<OrderType>();
    protected final List<OrderType> reservationOrders = new ArrayList<OrderType>();
    /**
     * Holds one Area per distinct pickup status (getFromStatus) with its order count, sorted by
     * areaId.
     */
    protected final List<Area> termSummaries = new ArrayList<Area>();
    protected TextView allTabText;
    protected Button allTabButton;
    protected TextView myTabText;
    protected Button myTabButton;
    protected View refreshView;
    protected View tabsView;
    protected TextView emptyView;
    protected View shortView;
    protected TextView numberText;
    protected TextView closestText;
    protected ListView termListView;
    protected ListView reservationListView;
    protected OrderAdapter termAdapter;
    protected TermAreaAdapter summaryAdapter;
    protected SimpleOrderAdapter reservationAdapter;
    /**
     * Set while a reservation dialog is open and cleared by its dismiss listener, so onPause
     * dismisses only a dialog that is still showing.
     */
    protected TermReservationDialog detailsDialog;

    /**
     * refreshRunnable is posted in onResume and removed in onPause. Each run sends the request
     * and, if no service is available yet, reposts itself after 1000 ms.
     */
    private final Handler handler = new Handler();
    // Pobierz listę termów co sekundę dopóki udaje się popełnić żądanie
    private final Runnable refreshRunnable = new Runnable() {
        public void run() {
            boolean success = requestServiceRefresh();
            if (!success) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Informuj serwis o konieczności pobrania i publikacji listy termów.
     *
     * @return true, jeśli serwis jest dostępny.
     */
    private boolean requestServiceRefresh() {
        // getActivity() returns null while the fragment is detached; the activity saved in
        // onCreate is used instead.
        TerminalCallbacks activity = (TerminalCallbacks) getActivity();
        if (activity == null) {
            if (hostActivity != null) {
                activity = (TerminalCallbacks) hostActivity;
            }
        }
        // Returns false when neither an activity nor its service is available; refreshRunnable
        // then keeps retrying, and the refresh button shows no spinner.
        if (activity != null) {
            ConnectionCallbacks service2 = activity.getService();
            if (service2 != null) {
                // The term orders request is what makes the service fetch and broadcast the term list.
                service2.requestTermOrders();
                return true;
            }
        }
        return false;
    }

    /**
     * Hides every list and the empty text while the icon rotates. Nothing here restores them;
     * updateTabs does that on the next refreshViews.
     */
    private void showProgress() {
        progressView.setVisibility(View.VISIBLE);
        Animation progressRotation = AnimationUtils.loadAnimation(hostActivity, R.anim.progress_rotation);
        progressIcon.startAnimation(progressRotation);
        termListView.setVisibility(View.GONE);
        reservationListView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        shortView.setVisibility(View.GONE);
    }

    /**
     * Set in onCreateView from the reservation settings and changed by the tab buttons; any value
     * other than 0 or 1 shows the reservation list.
     */
    protected int tabMode = 0;// 0: not visible 1: all term, else only my term

    /**
     * Content is updated first, so the visibility in updateTabs is decided from the updated
     * adapters; the shown orders are marked as seen last.
     */
    protected void refreshViews() {
        updateViewsContent();
        updateTabs();
        reloadOrdersData();
    }

    /**
     * Counts orders per pickup status. For example, statuses 5, 3, 5 give [Area(3,1), Area(5,2)]
     * after the ascending sort. It must run after summaryAdapter exists, because it notifies that
     * adapter.
     */
    private void updateSummaries() {
        termSummaries.clear();
        for (OrderType terms : termOrders) {
            boolean found = false;
            for (Area summary : termSummaries) {
                if (terms.getFromStatus() == summary.areaId) {
                    summary.ordersCount++;
                    found = true;
                }
            }
            if (!found)
                termSummaries.add(new Area(terms.getFromStatus(), 1));
        }
        Collections.sort(termSummaries, new Comparator<Area>() {
            @Override
            public int compare(Area lhs, Area rhs) {
                return lhs.areaId - rhs.areaId;
            }
        });
        summaryAdapter.notifyDataSetChanged();
    }

    /**
     * Passes a new list built from the ignored order ids as the active ids, then broadcasts that
     * the term orders were seen; this runs on every refreshViews.
     */
    private void reloadOrdersData() {
        TaxiState taxiState = TaxiState.instance;
        List<OrderIDType> ordersIds = taxiState.getIgnoredOrderIds();
        taxiState.setActiveOrderIds(new ArrayList<OrderIDType>(ordersIds));
        termOrdersController.notifyTermOrdersSeen();
    }

    @Override
    public void onCreate(Bundle onSavedInstance) {
        super.onCreate(onSavedInstance);
        hostActivity = getActivity();
        termOrdersController = new TerminalBroadcaster(hostActivity);
        // The flags are stored as strings, and anything other than exactly "true" counts as false.
        // Missing keys default to full info on and area-only off.
        SharedPreferences prefs = hostActivity.getSharedPreferences("SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE);
        fullInfoVisible = prefs.getString("TermOrdersFullInfoVisible", "true").equals("true");
        onlyAreaInfoVisible = prefs.getString("TermOrdersOnlyAreaInfoVisible", "false").equals("true");
    }

    protected void updateViewsContent() {
        if (fullInfoVisible) {
            termAdapter.notifyDataSetChanged();
        } else {
            // In short mode the count uses plural resources. The closest pickup is searched only
            // when at least one order exists, because Collections.min throws on an empty list.
            numberText.setText(getResources().getQuantityString(R.plurals.fragment_term_list_number_of_term_orders, termOrders.size(), termOrders.size()));
            if (termOrders.size() > 0) {
                OrderType earliest = Collections.min(termOrders, new Comparator<OrderType>() {
                    @Override
                    public int compare(OrderType lhs, OrderType rhs) {
                        return lhs.pickupDate.compareTo(rhs.pickupDate);
                    }
                });
                Long currentTime = DateUtils.currentServerTime().getTime();
                // Minutes until the earliest pickup by server time, truncated toward zero. A
                // pickup 150 s ahead gives 2, one 30 s past gives 0, and older pickups give
                // negative values.
                long minutes = (earliest.pickupDate.getTime() - currentTime) / 1000 / 60;
                // The format string differs for one order and for more than one, and both receive
                // the minutes.
                String shortDescription = String.format((termOrders.size() == 1 ? getString(R.string.fragment_term_list_closest_description_one) : getString(R.string.fragment_term_list_closest_description_more)), minutes);
                closestText.setText(shortDescription);
            }
        }
        reservationAdapter.notifyDataSetChanged();
    }

    protected void updateTabs() {
        hideProgress();
        // Mode 0 hides the tabs. Mode 1 shows the all-term tab as text and the my-term tab as a
        // button, and every other mode swaps the two.
        if (tabMode == 0) {
            tabsView.setVisibility(View.GONE);
        } else if (tabMode == 1) {
            tabsView.setVisibility(View.VISIBLE);
            allTabButton.setVisibility(View.GONE);
            allTabText.setVisibility(View.VISIBLE);
            myTabButton.setVisibility(View.VISIBLE);
            myTabText.setVisibility(View.GONE);
        } else {
            tabsView.setVisibility(View.VISIBLE);
            allTabButton.setVisibility(View.VISIBLE);
            allTabText.setVisibility(View.GONE);
            myTabButton.setVisibility(View.GONE);
            myTabText.setVisibility(View.VISIBLE);
        }

        // Modes 0 and 1 show term orders, either as the list or as the short view. In list mode,
        // emptiness is judged from termAdapter even when the list shows area summaries.
        if (tabMode == 0 || tabMode == 1) {
            reservationListView.setVisibility(View.GONE);
            if (fullInfoVisible) {
                if (termAdapter.getCount() > 0) {
                    emptyView.setVisibility(View.GONE);
                    termListView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    termListView.setVisibility(View.GONE);
                }
                shortView.setVisibility(View.GONE);
            } else {
                termListView.setVisibility(View.GONE);
                shortView.setVisibility(View.VISIBLE);
                if (termOrders.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    numberText.setVisibility(View.VISIBLE);
                    closestText.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    numberText.setVisibility(View.GONE);
                    closestText.setVisibility(View.GONE);
                }
            }

        } else {
            // Reservation mode hides both term views and shows either the reservation list or the
            // empty text.
            termListView.setVisibility(View.GONE);
            shortView.setVisibility(View.GONE);
            if (reservationAdapter.getCount() > 0) {
                reservationListView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                reservationListView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_term_list, container, false);

        View titleBar = v.findViewById(R.id.fragment_term_list_header);
        titleBar.setOnClickListener(this::onHeaderClick);

        progressIcon = (ImageView) v.findViewById(R.id.fragment_term_list_progress_iv);
        progressView = v.findViewById(R.id.fragment_term_list_progress);

        // The adapters are created before updateSummaries runs below, because it notifies
        // summaryAdapter. refreshViews at the end likewise needs every view found in this method.
        termAdapter = new OrderAdapter(hostActivity, termOrders);
        // Setup area summary adapter.
        summaryAdapter = new TermAreaAdapter(hostActivity, termSummaries);
        emptyView = (TextView) v.findViewById(R.id.fragment_term_list_empty);
        if (AppPreferences.isEmptyListTextViewCloseOnClick()) {
            emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click on the empty text raises a shared counter in TaxiState; once the
                    // returned value exceeds 3, a close-application request is broadcast.
                    int counter = TaxiState.instance.incrementPollCounter();
                    if (counter > 3) {
                        termOrdersController.notifyEmptyListCloseApplicationOnClick();
                    }
                }
            });
        }
        // Podaj listę termów
        termListView = (ListView) v.findViewById(R.id.fragment_term_list_lv);
        // The area summary replaces the order list only when both flags are on; otherwise the full
        // order adapter is used.
        if (onlyAreaInfoVisible && fullInfoVisible) {
            termListView.setAdapter(summaryAdapter);
        } else {
            termListView.setAdapter(termAdapter);
        }
        // Item clicks open order details only when the preference allows it and area-only info is
        // off; otherwise the selector is made transparent so taps show no highlight.
        if (AppPreferences.isShowTermOrderDetails() == true && onlyAreaInfoVisible != true) {
            termListView.setOnItemClickListener(this::onTermItemClick);
        } else {
            termListView.setSelector(R.color.transparent);
        }

        // The list is filled from TaxiState at once, so the first draw does not wait for a
        // broadcast.
        termOrders.clear();
        termOrders.addAll(TaxiState.instance.getSortedOrders());
        updateSummaries();

        shortView = v.findViewById(R.id.fragment_term_list_short_view);
        numberText = (TextView) v.findViewById(R.id.fragment_term_list_number);
        closestText = (TextView) v.findViewById(R.id.fragment_term_list_closest);

        reservationAdapter = new SimpleOrderAdapter(hostActivity, reservationOrders);
        reservationListView = (ListView) v.findViewById(R.id.fragment_term_list_reservation_lv);

        reservationListView.setAdapter(reservationAdapter);
        reservationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final OrderType order = reservationAdapter.getItem(position);
                // Rejecting a reservation unlocks the orientation and then asks the service to
                // cancel it; without a service only an error is shown.
                detailsDialog = new TermReservationDialog(getActivity(), order, false);
                detailsDialog.setRejectListener(new TermReservationDialog.RejectListener() {
                    @Override
                    public void onReasonSelected(final Slot slot) {
                        ActivityHelper.setOrientationLock(getActivity(), false);
                        ConnectionCallbacks service = ((TerminalCallbacks) getActivity()).getService();
                        if (service != null) {
                            // The slot's from value is sent as the reason id for cancelling the
                            // reserved order.
                            service.cancelTermReservedOrder(slot.from, order.orderId);
                        } else {
                            MyApplication.getInstance().showErrorRes(R.string.audio_message_error_try_again);
                        }
                    }
                });
                // Clearing the field lets onPause skip a dialog that is already gone.
                detailsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        detailsDialog = null;
                    }
                });
                // The dialog cannot be closed with back or an outside touch, only through its own
                // actions.
                detailsDialog.setCancelable(false);
                detailsDialog.show();
            }
        });

        tabsView = v.findViewById(R.id.fragment_term_list_tabs_view);
        allTabButton = (Button) v.findViewById(R.id.fragment_term_list_tabs_all_btn);
        allTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The all-term tab opens only when the term orders button setting is on; otherwise
                // an info message is shown and tabMode stays unchanged.
                if (TerminalSettings.isTermOrdersButtonShown()) {
                    tabMode = 1;
                } else {
                    MyApplication.getInstance().showInfoRes(R.string.toast_no_term);
                    return;
                }
                updateTabs();
            }
        });
        allTabText = (TextView) v.findViewById(R.id.fragment_term_list_tabs_all_tv);
        myTabButton = (Button) v.findViewById(R.id.fragment_term_list_tabs_my_btn);
        myTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabMode = 2;
                updateTabs();
            }
        });
        myTabText = (TextView) v.findViewById(R.id.fragment_term_list_tabs_my_tv);
        refreshView = v.findViewById(R.id.fragment_area_list_refresh);
        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner appears only when the request was actually sent.
                boolean success = requestServiceRefresh();
                if (success) {
                    showProgress();
                }
            }
        });
        // With reserved orders enabled and no term button, the screen starts on the reservation
        // tab (2); with both, it starts on the all-term tab (1). Otherwise tabMode keeps its
        // value, which is 0 for a new fragment, and no tabs are shown.
        if (TerminalSettings.isTermReservedOrdersEnabled() && !TerminalSettings.isTermOrdersButtonShown()) {
            tabMode = 2;
        } else if (TerminalSettings.isTermReservedOrdersEnabled()) {
            tabMode = 1;
        }
        refreshViews();
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume posts the retry again, so it is stopped here while the screen is paused.
        handler.removeCallbacks(refreshRunnable);
        // One unregister call removes all four filters registered in onResume, and the open dialog
        // is dismissed along with the screen.
        hostActivity.unregisterReceiver(receiver);
        receiver = null;
        if (detailsDialog != null) {
            detailsDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Zarejestruj odbiornik zdarzeń
        receiver = new TermListReceiver();
        // A fresh receiver is stored before registering so that its null check passes.
        // refreshViews then draws the cached lists, and the spinner is shown after it because
        // refreshViews hides it.
        ContextCompat.registerReceiver(hostActivity, receiver, new IntentFilter("com.quanenor.terminal.TERM_ORDERS_IDS_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(hostActivity, receiver, new IntentFilter("com.quanenor.terminal.TERM_ORDERS_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(hostActivity, receiver, new IntentFilter("com.quanenor.terminal.CANCEL_ORDER_TERM_RESERVATION_REPLY_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(hostActivity, receiver, new IntentFilter("com.quanenor.ORDER_TERM_RESERVATION_ACCEPTED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        refreshViews();

        // Pobierz listę termów
        showProgress();
        // The first request runs on the handler's next turn; refreshRunnable keeps retrying every
        // second until a service is available.
        handler.post(refreshRunnable);
    }

    private void onTermItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The selection is broadcast with the order id before the details dialog opens.
        new TerminalBroadcaster(getActivity()).notifyTermSelected(termAdapter.getItem(position).orderId.orderId);
        OrderDetailsDialog details = new OrderDetailsDialog(hostActivity, termAdapter.getItem(position));
        details.show();
    }

    private void onHeaderClick(View v) {
        // The header acts as a back button by broadcasting the press.
        new TerminalBroadcaster(getActivity()).notifyBackButtonPressed();
    }
}
