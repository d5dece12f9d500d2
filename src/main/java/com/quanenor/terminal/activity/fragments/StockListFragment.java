/*
 * Shows the orders available on stock, with an optional distance filter, a progress indicator and
 * an empty-state text. Orders come from TaxiState and are filtered by setOrders into the list the
 * adapter wraps. Fresh data is requested through ConnectionCallbacks on a 15-second timer and on
 * certain broadcasts. Tapping an order opens StockOrderDialog and requests its details; the reply
 * arrives as a broadcast and is shown only if it still matches the selected order. onResume
 * registers the receiver and starts the timer, and onPause cancels both, so the two must stay
 * paired.
 */
package com.quanenor.terminal.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.dialogs.StockOrderDialog;
import com.quanenor.terminal.activity.others.OnStockOrderAdapter;
import com.quanenor.terminal.activity.others.OrderListAdapter;
import com.quanenor.terminal.service.ConnectionCallbacks;
import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.types.OrderShortInfoType;
import com.quanenor.terminal.types.OrderType;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.TerminalSettings;

import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StockListFragment extends Fragment {

    /**
     * The ordinals are what gets persisted as the filter value: range_all 0, range_5km 1,
     * range_10km 2, range_20km 3. Reordering the constants would change the meaning of saved
     * values.
     */
    private enum DistanceRange {
        range_all,
        range_5km,
        range_10km,
        range_20km
    }

    /**
     * Spinner entry pairing a range with its display text. toString returns the label because
     * ArrayAdapter displays each item's toString.
     */
    private static class RangeOption {
        private final DistanceRange range;
        private final String label;

        public RangeOption(DistanceRange range, String label) {
            this.range = range;
            this.label = label;
        }

        public DistanceRange getRange() {
            return range;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    protected TextView emptyView;
    protected ListView listView;
    private ImageView spinnerButton;
    private ImageView progressImage;
    private View progressView;
    private View rangeFilterView;
    private Spinner rangeSpinner;
    private ArrayAdapter<RangeOption> rangeAdapter;
    /**
     * Id of the order last tapped. The reply handler compares incoming orders with it, so a reply
     * for another order is not shown.
     */
    private OrderIDType selectedOrderId = null;
    private StockOrderDialog orderDialog;
    protected FragmentActivity activity;
    protected TerminalBroadcaster appHelper;
    /**
     * Replaced in onResume and set to null in onPause. onReceive treats null as the paused marker.
     */
    protected StockReceiver receiver = new StockReceiver();
    /**
     * Final because the adapter is built over this exact list. It is only cleared and refilled in
     * place, followed by notifyDataSetChanged.
     */
    protected final ArrayList<OrderShortInfoType> orders = new ArrayList<>();
    protected OrderListAdapter adapter;
    /**
     * A new Timer is made on each onResume, since a cancelled Timer cannot schedule again.
     */
    protected Timer refreshTimer;

    private class StockReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = "onReceive " + intent.getAction();
            if (receiver == null) {
                return;
            }

            // Back-press broadcasts are handed to the activity, including those sent by this
            // fragment's own header click.
            if (intent.getAction().equals("com.quanenor.terminal.BACK_BUTTON_PRESSED")) {
                ((TerminalCallbacks) getActivity()).handleBackButton();
            } else if (intent.getAction().equals("com.quanenor.terminal.ORDERS_ON_STOCK_CHANGED")) {
                // The list is reloaded from TaxiState only when the "changed" extra is true.
                // Registration sync and updateEmptyState always run, and the latter also hides the
                // progress view.
                if (intent.getBooleanExtra("changed", false)) {
                    TaxiState taxiState = TaxiState.instance;
                    setOrders(taxiState.getShortOrders());
                }
                syncSelectedOrders();
                updateEmptyState();
            } else if (intent.getAction().equals("com.quanenor.terminal.NEW_ORDERS_ON_STOCK")) {
                // Only sends a new request with the current range; the shown list is not touched
                // here.
                loadOrders(selectedRangeKm());
            } else if (intent.getAction().equals("com.quanenor.terminal.GET_ORDER_REPLY_RECEIVED")) {
                OrderType o = (OrderType) intent.getParcelableExtra("order");
                if (orderDialog.isShowing()) {
                    // While the dialog is open, the order is shown only if it has the selected id
                    // and state 2 or 16; anything else, including no selection, shows null. For
                    // example, with id 7 selected, a reply for id 7 in state 4 shows null.
                    if (selectedOrderId == null || o.orderId.orderId != selectedOrderId.orderId || (o.state != 2 && o.state != 16)) {
                        orderDialog.showOrder(null);
                    } else {
                        orderDialog.showOrder(o);
                    }
                }
            }
        }
    }

    /**
     * Counts orders whose state is 16. updateEmptyState only checks whether the count is nonzero.
     */
    private int countReadyOrders() {
        int readyCount = 0;
        for (OrderShortInfoType order : orders) {
            if (order.state == 16) {
                readyCount++;
            }
        }
        return readyCount;
    }

    /**
     * The id is stored before the request goes out, so the reply handler can match it. If there
     * are no connection callbacks, only the id is stored.
     */
    private void selectOrder(OrderIDType orderId) {
        selectedOrderId = orderId;

        ConnectionCallbacks connectionCallbacks = ((TerminalCallbacks) getActivity()).getConnectionCallbacks();
        if (connectionCallbacks != null) {
            connectionCallbacks.onOrderSelected(selectedOrderId);
        }
    }

    /**
     * Converts the spinner choice to kilometres: 5, 10 or 20. range_all, no selection, or a hidden
     * filter all give 0, so requests never depend on a hidden spinner.
     */
    private int selectedRangeKm() {
        if (!AppPreferences.isShowStockDistanceFilter()) {
            return 0;
        }
        RangeOption rangeOption = (RangeOption) rangeSpinner.getSelectedItem();
        DistanceRange range = rangeOption != null ? rangeOption.getRange() : DistanceRange.range_all;

        if (range == DistanceRange.range_5km) {
            return 5;
        }
        if (range == DistanceRange.range_10km) {
            return 10;
        }
        if (range == DistanceRange.range_20km) {
            return 20;
        }
        return 0;
    }

    private void hideProgress() {
        progressView.setVisibility(View.GONE);
        progressImage.clearAnimation();
    }

    /**
     * Matches the saved ordinal against each item's range, not its position, because the spinner
     * order (5, 10, 20, all) differs from the ordinal order. A saved 3 (range_20km) selects
     * position 2, and an unmatched value leaves the selection unchanged.
     */
    private void restoreRangeSelection() {
        int savedValue = AppPreferences.getStockDistanceFilterValue();
        for (int i = 0; i < rangeAdapter.getCount(); i++) {
            if (rangeAdapter.getItem(i).getRange().ordinal() == savedValue) {
                rangeSpinner.setSelection(i);
                return;
            }
        }
    }

    /**
     * The value is persisted only while the filter is shown, so a hidden filter keeps the last
     * saved choice.
     */
    private void saveRange(int rangeValue) {
        if (AppPreferences.isShowStockDistanceFilter()) {
            AppPreferences.setStockDistanceFilterValue(rangeValue);
        }
    }

    /**
     * Null checks are needed because this is called from the timer thread and the dismiss
     * listener, when getActivity may already return null. The request is silently skipped in that
     * case.
     */
    private void loadOrders(int distance) {
        TerminalCallbacks callbacks = (TerminalCallbacks) getActivity();
        if (callbacks != null) {
            ConnectionCallbacks connectionCallbacks = callbacks.getConnectionCallbacks();
            if (connectionCallbacks != null) {
                connectionCallbacks.requestStockOrders(distance);
            }
        }
    }

    /**
     * Hides both the list and the empty text. Only updateEmptyState makes one of them visible
     * again.
     */
    private void showProgress() {
        progressView.setVisibility(View.VISIBLE);
        progressImage.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.progress_rotation));
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Timer.cancel discards all scheduled runs, but a run already in progress may still finish.
     */
    private void cancelRefreshTimer() {
        refreshTimer.cancel();
    }

    /**
     * Keeps every order when terminal orders are reserved. Otherwise it keeps only orders for
     * which the market button is shown: 5 orders of which 2 pass leave 2 in the list.
     */
    private void setOrders(List<OrderShortInfoType> list) {
        orders.clear();
        for (OrderShortInfoType order : list) {
            if (TerminalSettings.isTerminalOrderReserved() || TerminalSettings.isMarketButtonShownForShortInfo(order)) {
                orders.add(order);
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * With blinking enabled, the registered flag mirrors whether the list is non-empty, and the
     * indicator is notified. Otherwise the method acts only while tracking or busy (the condition
     * reduces to tracking || busy). It then clears the flag, notifying only if it was set, and
     * records every listed order id as selected in TaxiState.
     */
    private void syncSelectedOrders() {
        if (TerminalSettings.isStockButtonBlinkingEnabled()) {
            TaxiState taxiState = TaxiState.instance;
            taxiState.setRegistered(!orders.isEmpty());
            appHelper.notifyNewOrdersOnStockIndicatorStateChanged();
            return;
        }

        TaxiState taxiState = TaxiState.instance;
        boolean shouldResetRegistered = taxiState.isTracking() || (!taxiState.isTracking() && taxiState.isBusy());
        if (!shouldResetRegistered) {
            return;
        }

        if (taxiState.isRegistered()) {
            taxiState.setRegistered(false);
            appHelper.notifyNewOrdersOnStockIndicatorStateChanged();
        }

        ArrayList<OrderIDType> selectedOrders = new ArrayList<>();
        for (OrderShortInfoType order : orders) {
            selectedOrders.add(order.orderId);
        }
        TaxiState.instance.setSelectedOrderIds(selectedOrders);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        appHelper = new TerminalBroadcaster(activity);
        // One dialog is reused for the fragment's lifetime. Dismissing it clears the shown details
        // and requests a fresh list with the current range.
        orderDialog = new StockOrderDialog(activity, null);
        orderDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                orderDialog.clearDetails();
                loadOrders(selectedRangeKm());
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_stock_list_simple, container, false);

        TaxiState taxiState = TaxiState.instance;
        View headerView = rootView.findViewById(R.id.fragment_stock_list_simple_header);
        headerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TerminalBroadcaster appHelper = new TerminalBroadcaster(getActivity());
                appHelper.notifyBackButtonPressed();
            }

        });
        // The header is visible only while tracking. Its click broadcasts a back press, which
        // StockReceiver passes on to the activity.
        headerView.setVisibility(taxiState.isTracking() ? View.VISIBLE : View.GONE);

        adapter = new OnStockOrderAdapter(activity, orders);

        emptyView = rootView.findViewById(R.id.fragment_stock_list_simple_empty);
        if (AppPreferences.isEmptyListTextViewCloseOnClick()) {
            emptyView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TaxiState taxiState = TaxiState.instance;
                    // Once the counter value returned exceeds 3, every further click sends a log
                    // and the close-application broadcast. The counter lives in TaxiState, so it
                    // survives view recreation.
                    if (taxiState.incrementPollCounter() > 3) {
                        appHelper.notifySendLog("EmptyListCloseApplicationOnClick");
                        appHelper.notifyEmptyListCloseApplicationOnClick();
                    }
                }
            });
        }
        listView = rootView.findViewById(R.id.fragment_stock_list_simple_lv);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Progress is started before the request, so the dialog shows a loading state
                // until the reply broadcast arrives.
                orderDialog.startProgress();
                orderDialog.show();
                selectOrder(adapter.getItem(position).orderId);
            }
        });

        progressImage = rootView.findViewById(R.id.fragment_stock_list_simple_progress_iv);
        progressView = rootView.findViewById(R.id.fragment_stock_list_simple_progress);

        spinnerButton = rootView.findViewById(R.id.fragment_stock_list_simple_spinner_btn);
        spinnerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image button only opens the spinner's dropdown.
                rangeSpinner.performClick();
            }
        });

        rangeFilterView = rootView.findViewById(R.id.fragment_stock_list_simple_range_filter);
        rangeSpinner = rootView.findViewById(R.id.fragment_stock_list_simple_spinner);

        // The display order 5, 10, 20, all differs from the enum's ordinal order, which
        // restoreRangeSelection accounts for.
        List<RangeOption> rangeOptions = new ArrayList<>();
        rangeOptions.add(new RangeOption(DistanceRange.range_5km, getString(R.string.range_5km)));
        rangeOptions.add(new RangeOption(DistanceRange.range_10km, getString(R.string.range_10km)));
        rangeOptions.add(new RangeOption(DistanceRange.range_20km, getString(R.string.range_20km)));
        rangeOptions.add(new RangeOption(DistanceRange.range_all, getString(R.string.range_all)));

        rangeAdapter = new ArrayAdapter<>(getActivity(), R.layout.text_spinner_item, rangeOptions);
        rangeSpinner.setAdapter(rangeAdapter);
        rangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Saves the chosen range's ordinal, then requests orders for it immediately.
                saveRange(((RangeOption) rangeSpinner.getSelectedItem()).getRange().ordinal());
                loadOrders(selectedRangeKm());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // With the filter hidden nothing is restored, and selectedRangeKm returns 0 regardless of
        // the spinner.
        if (AppPreferences.isShowStockDistanceFilter()) {
            restoreRangeSelection();
            rangeFilterView.setVisibility(View.VISIBLE);
        } else {
            rangeFilterView.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The timer is cancelled first so no further requests start. The receiver is then
        // unregistered for all four actions and cleared.
        cancelRefreshTimer();
        activity.unregisterReceiver(receiver);
        receiver = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        receiver = new StockReceiver();
        ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.BACK_BUTTON_PRESSED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.ORDERS_ON_STOCK_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.NEW_ORDERS_ON_STOCK"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.GET_ORDER_REPLY_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Without blinking, opening the list clears the registered flag and updates the indicator.
        if (!TerminalSettings.isStockButtonBlinkingEnabled()) {
            TaxiState.instance.setRegistered(false);
            appHelper.notifyNewOrdersOnStockIndicatorStateChanged();
        }

        // The TaxiState list is used only when terminal orders are reserved or the market button
        // is shown. Otherwise the list starts empty.
        if (TerminalSettings.isTerminalOrderReserved() || TerminalSettings.isMarketButtonShown()) {
            TaxiState taxiState = TaxiState.instance;
            setOrders(taxiState.getShortOrders());
        } else {
            setOrders(new ArrayList<OrderShortInfoType>());
        }

        // An empty list shows progress until a broadcast calls updateEmptyState. A non-empty list
        // gets its final view right away.
        if (orders.isEmpty()) {
            showProgress();
        } else {
            updateEmptyState();
        }
        startRefreshTimer();
    }

    /**
     * The first request runs after 1000 ms, then every 15000 ms at a fixed rate, on the Timer's
     * own thread rather than the main thread.
     */
    protected void startRefreshTimer() {
        refreshTimer = new Timer();
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                loadOrders(selectedRangeKm());
            }
        }, 1000, 15000);
    }

    /**
     * Checks run in this order, and the first match wins. Unless orders are reserved: disabled
     * text when neither the market button nor the state allows orders; the list when the state
     * allows orders and any has state 16; destination-area text when the status is 4 and stock is
     * unavailable. Then, for every case, the list if non-empty, otherwise the empty text or the
     * disabled text depending on the market button.
     */
    protected void updateEmptyState() {
        hideProgress();

        if (!TerminalSettings.isTerminalOrderReserved()) {
            if (!TerminalSettings.isMarketButtonShown() && !TerminalSettings.isStateAllowingOrders()) {
                emptyView.setText(R.string.fragment_stock_list_disabled);
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                return;
            }
            if (TerminalSettings.isStateAllowingOrders() && countReadyOrders() != 0) {
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                return;
            }
            TaxiState taxiState = TaxiState.instance;
            if (taxiState.getTaxiStatus() == 4 && !TerminalSettings.isStockAvailableForDisplay()) {
                emptyView.setText(R.string.fragment_stock_list_dest_area_id_not_set);
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                return;
            }
        }

        if (orders.size() > 0) {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            if (TerminalSettings.isMarketButtonShown()) {
                emptyView.setText(R.string.fragment_stock_list_empty);
            } else {
                emptyView.setText(R.string.fragment_stock_list_disabled);
            }
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }
}
