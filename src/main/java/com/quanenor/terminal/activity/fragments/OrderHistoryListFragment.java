/*
 * Shows the orders for a chosen period together with counts taken from the server summary.
 * Choosing a spinner entry sets the connection's time range and shows a loader. The
 * ORDERS_HISTORY_RESPONSE_RECEIVED broadcast stores the summary fields, refills the orders list
 * that the adapter reads and then swaps the loader for either the list or the empty text. Tapping
 * an order broadcasts its id, tapping the header broadcasts a back press, and tapping the count
 * opens a summary dialog built from the most recent response.
 */
package com.quanenor.terminal.activity.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.dialogs.OrderHistorySummaryDialog;
import com.quanenor.terminal.activity.others.LoadingView;
import com.quanenor.terminal.activity.others.OrderHistoryAdapter;
import com.quanenor.terminal.service.ConnectionCallbacks;
import com.quanenor.terminal.types.OrderHistoryType;
import com.quanenor.terminal.util.DateUtils;

import app.broadcast.TerminalBroadcaster;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OrderHistoryListFragment extends Fragment
{
    /**
     * Root of the inflated layout, which onCreateView returns.
     */
    private View listContainer;
    private TextView emptyView;
    private ListView listView;
    private Spinner periodSpinner;
    private ArrayAdapter<OrderHistoryPeriodItem> periodAdapter;
    private LoadingView loader;
    private ImageView spinnerButton;
    private TextView countView;
    private OrderHistoryReceiver receiver = null;
    /**
     * Final and shared with the adapter, so it is changed in place on each response.
     */
    private final ArrayList<OrderHistoryType> orders = new ArrayList<>();
    private OrderHistoryAdapter adapter;

    // Order status description from received order history summary
    private int closedOkFromSystemCount;
    private int closedOkFromStreetCount;
    private int closedNOkCount;
    private int closedByTransferCount;
    private int closedByResignationCount;
    private int closedByDeleteCount;
    private int closedByNoTaxiCount;
    /**
     * Total value from the summary; it is sent as the key "ammount" and defaults to 0.
     */
    private double amount;

    /**
     * All five periods are offered in this spinner.
     */
    private enum OrderHistoryPeriod
    {
        today,
        currentWeek,
        currentMonth,
        previousMonth,
        previousPreviousMonth
    }

    /**
     * Spinner entry: ArrayAdapter shows its toString label, and requestOrdersForSelectedPeriod
     * reads the period.
     */
    private static class OrderHistoryPeriodItem
    {
        private final OrderHistoryPeriod period;
        private final String label;

        public OrderHistoryPeriodItem(OrderHistoryPeriod period, String label)
        {
            this.period = period;
            this.label = label;
        }

        public OrderHistoryPeriod getPeriod()
        {
            return period;
        }

        @Override public String toString()
        {
            return label;
        }
    }

    /**
     * Passes orders.size() as the total alongside the stored summary counts, so the dialog
     * reflects the last response received.
     */
    private void showOrderSummaryDialog(View view)
    {
        OrderHistorySummaryDialog summaryDialog = new OrderHistorySummaryDialog(getActivity(), orders.size(),
                closedOkFromSystemCount, closedOkFromStreetCount, closedNOkCount,
                closedByTransferCount, closedByResignationCount, closedByDeleteCount, closedByNoTaxiCount, amount);
        summaryDialog.show();
    }

    private void onSpinnerButtonClicked(View view)
    {
        // Show spinner panel
        periodSpinner.performClick();
    }

    /**
     * The count is reset to "-" straight away, even if no request can be sent. The loader is shown
     * only when the activity and connection both exist, and the next response replaces the "-".
     */
    private void requestOrdersForSelectedPeriod()
    {
        countView.setText("-");
        OrderHistoryPeriodItem selectedItem = (OrderHistoryPeriodItem) periodSpinner.getSelectedItem();
        if (selectedItem != null)
        {
            OrderHistoryPeriod period = selectedItem.getPeriod();
            TerminalCallbacks activity = (TerminalCallbacks) getActivity();
            if (activity != null)
            {
                ConnectionCallbacks connection = activity.getConnection();
                if (connection != null)
                {
                    showLoadingState();
                    // Start and end are computed for the same period, each from its own new
                    // Date().
                    connection.setTimeRange(getPeriodStart(period), getPeriodEnd(period));
                }
            }
        }
    }

    // Header click sends the back button notification
    private void onHeaderClicked(View view)
    {
        TerminalBroadcaster adapter = new TerminalBroadcaster(getActivity());
        adapter.notifyBackButtonPressed();
    }

    // Broadcast the selection of the clicked order
    private void onOrderItemClicked(AdapterView parent, View view, int position, long id)
    {
        // Position indexes the adapter, which reads the same orders list, so it stays valid until
        // the next refill.
        OrderHistoryType history = adapter.getItem(position);
        TerminalBroadcaster terminalAdapter = new TerminalBroadcaster(getActivity());
        terminalAdapter.notifyHistorySelected(history.orderId);
    }

    @Override
    public void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        listContainer = inflater.inflate(R.layout.fragment_order_history_list, container, false);

        View header = listContainer.findViewById(R.id.fragment_order_history_list_header);
        header.setOnClickListener(this::onHeaderClicked);

        adapter = new OrderHistoryAdapter(getActivity(), orders);
        listView = (ListView) listContainer.findViewById(R.id.fragment_order_history_list_lv);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onOrderItemClicked(parent, view, position, id));
        // The list is registered for a context menu.
        registerForContextMenu(listView);

        // history loader. It is shown while history is requested
        loader = (LoadingView) listContainer.findViewById(R.id.fragment_order_history_loader);

        // show text if history is empty. Its visibility is set in method updateListVisibility()
        emptyView = (TextView) listContainer.findViewById(R.id.fragment_order_history_list_empty);

        // count of orders. Clicking on it shows the summary dialog
        countView = (TextView) listContainer.findViewById(R.id.fragment_order_history_list_count);
        // The click passes the View to showOrderSummaryDialog, which ignores it.
        countView.setOnClickListener(this::showOrderSummaryDialog);

        // Initialize spinner button
        spinnerButton = (ImageView) listContainer.findViewById(R.id.fragment_order_history_spinner_btn);
        spinnerButton.setOnClickListener(this::onSpinnerButtonClicked);

        // Prepare items for spinner
        periodSpinner = (Spinner) listContainer.findViewById(R.id.fragment_order_history_spinner);
        String[] months = getResources().getStringArray(R.array.months);
        List<OrderHistoryPeriodItem> periodItems = new ArrayList<>();
        periodItems.add(new OrderHistoryPeriodItem(OrderHistoryPeriod.today, getString(R.string.today)));
        periodItems.add(new OrderHistoryPeriodItem(OrderHistoryPeriod.currentWeek, getString(R.string.currentWeek)));
        periodItems.add(new OrderHistoryPeriodItem(OrderHistoryPeriod.currentMonth, getString(R.string.currentMonth)));
        periodItems.add(new OrderHistoryPeriodItem(OrderHistoryPeriod.previousMonth,
                months[(Calendar.getInstance().get(Calendar.MONTH) - 1 + 12) % 12]));
        periodItems.add(new OrderHistoryPeriodItem(OrderHistoryPeriod.previousPreviousMonth,
                months[(Calendar.getInstance().get(Calendar.MONTH) - 2 + 12) % 12]));
        periodAdapter = new ArrayAdapter<>(getActivity(), R.layout.text_spinner_item, periodItems);
        periodSpinner.setAdapter(periodAdapter);
        // Every selection change sends a fresh request, and Spinner also reports its initial
        // selection after layout.
        periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Request orders for new selected period items
                requestOrdersForSelectedPeriod();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        return listContainer;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        final Activity activity = getActivity();
        // Checks the activity for null before unregistering, then always clears the field so that
        // onReceive stops handling.
        if (activity != null)
        {
            activity.unregisterReceiver(receiver);
        }
        receiver = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registers for the history response only; back presses are not handled by this fragment.
        receiver = new OrderHistoryReceiver();

        Activity activity = getActivity();
        if (activity != null)
        {
            ContextCompat.registerReceiver(activity, receiver,
                    new IntentFilter("com.quanenor.terminal.ORDERS_HISTORY_RESPONSE_RECEIVED"),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Start of the range for each period; the month periods step back 1 or 2 months from now and
     * take the start of that month.
     */
    Date getPeriodStart(OrderHistoryPeriod period)
    {
        switch (period)
        {
        case today:
            return DateUtils.todayStart();
        case currentWeek:
            return DateUtils.startOfWeek(new Date());
        case currentMonth:
            return DateUtils.startOfMonth(new Date());
        case previousMonth:
            return DateUtils.startOfMonth(DateUtils.addMonths(new Date(), -1));
        case previousPreviousMonth:
            return DateUtils.startOfMonth(DateUtils.addMonths(new Date(), -2));
        default:
            return new Date();
        }
    }

    /**
     * today ends at todayEnd, currentWeek at endOfWeek, and each month period at the start of the
     * following month.
     */
    Date getPeriodEnd(OrderHistoryPeriod period)
    {
        switch (period)
        {
        case today:
            return DateUtils.todayEnd();
        case currentWeek:
            return DateUtils.endOfWeek(new Date());
        case currentMonth:
            return DateUtils.startOfNextMonth(new Date());
        case previousMonth:
            return DateUtils.startOfNextMonth(DateUtils.addMonths(new Date(), -1));
        case previousPreviousMonth:
            return DateUtils.startOfNextMonth(DateUtils.addMonths(new Date(), -2));
        default:
            return new Date();
        }
    }

    /**
     * Hides both the list and the empty text so that only the loader is visible while waiting.
     */
    void showLoadingState()
    {
        loader.show();
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Chooses the list or the empty text from the current orders, then hides the loader in both
     * cases.
     */
    void updateListVisibility()
    {
        if (!orders.isEmpty())
        {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        else
        {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        loader.hide();
    }

    private class OrderHistoryReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String message = "onReceive " + intent.getAction();
            // work only if fragment resumed
            if (receiver == null)
            {
                return;
            }
            // If history received - store and update adapter.
            if (intent.getAction().equals("com.quanenor.terminal.ORDERS_HISTORY_RESPONSE_RECEIVED"))
            {
                // Missing int extras fall back to 0, so a response without a summary shows zero
                // counts.
                closedOkFromSystemCount = intent.getIntExtra("closedOkFromSystem", 0);
                closedOkFromStreetCount = intent.getIntExtra("closedOkFromStreet", 0);
                closedNOkCount = intent.getIntExtra("closedNOk", 0);
                closedByTransferCount = intent.getIntExtra("closedByTransfer", 0);
                closedByResignationCount = intent.getIntExtra("closedByResignation", 0);
                closedByDeleteCount = intent.getIntExtra("closedByDelete", 0);
	            closedByNoTaxiCount = intent.getIntExtra("closedByNoTaxi", 0);
                amount = intent.getDoubleExtra("ammount", 0.);
                ArrayList<OrderHistoryType> receivedOrders = intent.getParcelableArrayListExtra("orders");
                String sizeInfo = "orders.size = " + receivedOrders.size();
                // Clears and refills the same list instead of replacing it, because the adapter
                // holds that list.
                orders.clear();
                orders.addAll(receivedOrders);
                adapter.notifyDataSetChanged();
                // Shows only the two successful-close counts added together, not the number of
                // listed orders; for example, 5 from the system and 2 from the street show 7.
                countView.setText(String.valueOf(closedOkFromSystemCount + closedOkFromStreetCount));
                updateListVisibility();
            }
        }
    }
}
