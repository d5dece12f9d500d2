/*
 * Shows the bills of a chosen period and their summed price. Choosing a period in the spinner runs
 * loadBills, which turns the period into a start and end date, shows the progress view and asks
 * the service for the bills. The answer comes back later as a BILLS_HISTORY_RESPONSE_RECEIVED
 * broadcast, which refills the bills list, recomputes the total and hides the progress view. The
 * receiver is registered only between onResume and onPause, so responses arriving while paused are
 * not handled. Tapping a bill opens it in a browser unless it is part of a collective invoice.
 */
package com.quanenor.terminal.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.others.BillHistoryAdapter;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.service.ConnectionCallbacks;
import com.quanenor.terminal.types.BillHistoryType;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.DateUtils;
import com.quanenor.terminal.util.display.CurrencyFormat;

import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BillHistoryFragment extends Fragment {

    private TextView totalText;
    protected ImageView progressImage;

    protected View progressView;
    private ListView billsList;
    private BillHistoryAdapter adapter;
    private Spinner periodSpinner;
    private ImageView spinnerButton;
    private View emptyView;
    ArrayAdapter<PeriodItem> periodAdapter;
    /**
     * The list handed to the adapter; the response receiver clears and refills it, and both the
     * total and the choice between list and empty text are computed from it.
     */
    private List<BillHistoryType> bills = new ArrayList<>();
    /**
     * Set in onResume and cleared in onPause, so it is non-null only while resumed; the receiver
     * checks it to drop late deliveries.
     */
    private BillHistoryReceiver receiver = null;

    /**
     * Each constant maps to a date range in startOfPeriod and endOfPeriod; a new constant needs a
     * case in both, or its range falls back to the current instant.
     */
    private enum Period {
        today, currentWeek, currentMonth, previousMonth, previousPreviousMonth
    }

    /**
     * Pairs a period with its display text; the ArrayAdapter shows items through toString, so the
     * label is what the spinner displays.
     */
    private static class PeriodItem {

        private final Period period;
        private final String label;

        public PeriodItem(Period period, String label) {
            this.period = period;
            this.label = label;
        }

        public Period getPeriod() {
            return period;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Resets the total to a dash and then requests the bills for the spinner's selected period.
     * Nothing is requested, and the progress view stays hidden, when there is no selection, when
     * the fragment has no activity, or when the activity has no service yet; the total then keeps
     * showing the dash. The host activity must implement TerminalCallbacks, or the cast throws.
     */
    private void loadBills() {
        totalText.setText("-");
        PeriodItem item = (PeriodItem) periodSpinner.getSelectedItem();
        if (item != null) {
            Period period = item.getPeriod();
            TerminalCallbacks callbacks = (TerminalCallbacks) getActivity();
            if (callbacks != null) {
                ConnectionCallbacks service = callbacks.getService();
                if (service != null) {
                    showProgress();
                    service.requestBillsHistory(startOfPeriod(period), endOfPeriod(period));
                }
            }

        }
    }

    /**
     * Hides the progress area and lets updateListVisibility choose between the list and the empty
     * text from the current bills.
     */
    private void hideProgress() {
        progressView.setVisibility(View.GONE);
        updateListVisibility();
        progressImage.clearAnimation();
    }

    /**
     * Bills that belong to a collective invoice are not opened; an error message is shown instead.
     * Otherwise the URL depends on the configured host: for that one host the link is a query
     * carrying the session send counter and the bill hash, and for any other host it is the host
     * followed by /download/bill/ and the hash, e.g. host H and hash abc give H/download/bill/abc.
     */
    private void openBill(BillHistoryType item) {
        String url;
        if (item.partOfCollectiveInvoice) {
            MyApplication.getInstance().showErrorRes(R.string.bill_is_a_part_of_collective_invoice);
        } else {
            if (AppPreferences.getBillHostAddress().equals("service.billing.example"))
                url = "http://service.billing.example/bill?l=" + TaxiState.instance.getSendCounter() + "&b=" + item.hash;
            else
                url = AppPreferences.getBillHostAddress() + "/download/bill/" + item.hash;
            // Hands the URL to whichever app handles ACTION_VIEW for it, normally a browser.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        }
    }

    /**
     * Hides both the list and the empty text, so only the rotating progress image is visible until
     * hideProgress runs.
     */
    private void showProgress() {
        progressView.setVisibility(View.VISIBLE);
        billsList.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        progressImage.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.progress_rotation));
    }

    /**
     * Afterwards exactly one of the list and the empty text is visible; an empty bills list shows
     * the empty text.
     */
    private void updateListVisibility() {
        if (bills.size() > 0) {
            billsList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            billsList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sums the prices of all bills, shows the formatted sum, and hides the text when the sum is
     * exactly zero. For example, prices 12.5 and 7.5 show the formatted 20.0, while no bills, or
     * prices that cancel out, hide it.
     */
    private void updateTotal() {
        double total = 0.0;
        for (BillHistoryType bill : bills)
            total += bill.price;
        totalText.setText(CurrencyFormat.formatMoney(total));
        totalText.setVisibility(total == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Week and month starts are computed from the current moment, so the range moves with the
     * clock. The previous-month cases first step back one or two months and then take that month's
     * start. A null period makes the switch throw.
     */
    Date startOfPeriod(Period period) {
        switch (period) {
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
        }

        // Reached only for a constant without a case above; the range would then begin now.
        return new Date();
    }

    /**
     * Today and week use end-of-period helpers, while the month periods end at the start of the
     * following month. For a current date in March, previousMonth spans from the start of February
     * to the start of March.
     */
    Date endOfPeriod(Period period) {
        switch (period) {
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
        }

        return new Date();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentRootView = inflater.inflate(R.layout.fragment_bill_history, container, false);

        billsList = (ListView) fragmentRootView.findViewById(R.id.activity_history_lv);
        // The adapter gets the same bills list the receiver later refills, and tapping an entry
        // calls openBill.
        adapter = new BillHistoryAdapter(getActivity(), bills);
        billsList.setAdapter(adapter);
        adapter.setListener(this::openBill);
        emptyView = fragmentRootView.findViewById(R.id.activity_history_empty_tv);
        spinnerButton = (ImageView) fragmentRootView.findViewById(R.id.activity_history_spinner_btn);
        // periodSpinner is assigned below, but this listener reads the field only when clicked,
        // which is after onCreateView has finished.
        spinnerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                periodSpinner.performClick();
            }
        });

        periodSpinner = (Spinner) fragmentRootView.findViewById(R.id.activity_history_spinner);
        // Indexed by Calendar.MONTH, which is zero-based, so the array needs twelve entries in
        // January-to-December order.
        String[] months = getResources().getStringArray(R.array.months);
        List<PeriodItem> periods = new ArrayList<>();
        periods.add(new PeriodItem(Period.today, getString(R.string.today)));
        periods.add(new PeriodItem(Period.currentWeek, getString(R.string.currentWeek)));
        periods.add(new PeriodItem(Period.currentMonth, getString(R.string.currentMonth)));
        // Month names of the two previous months, wrapping around the year start
        periods.add(new PeriodItem(Period.previousMonth, months[(Calendar.getInstance().get(Calendar.MONTH) - 1 + 12) % 12]));
        // In January MONTH is 0, so the previous month label is months[11] and this one is
        // months[10]; adding 12 before the modulo keeps the index non-negative.
        periods.add(new PeriodItem(Period.previousPreviousMonth, months[(Calendar.getInstance().get(Calendar.MONTH) - 2 + 12) % 12]));
        periodAdapter = new ArrayAdapter<PeriodItem>(getActivity(), R.layout.text_spinner_item, periods);
        periodSpinner.setAdapter(periodAdapter);
        // Every selection, including the initial one the spinner reports after its adapter is set,
        // starts a new request through loadBills.
        periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                loadBills();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        totalText = (TextView) fragmentRootView.findViewById(R.id.activity_history_total);
        // Starts hidden with a zero amount; updateTotal makes it visible only once a response
        // gives a non-zero sum.
        totalText.setText(CurrencyFormat.formatMoney(0.0));
        totalText.setVisibility(View.GONE);

        fragmentRootView.findViewById(R.id.fragment_payment_history_list_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TerminalBroadcaster(getActivity()).notifyBackButtonPressed();
            }
        });

        progressImage = (ImageView) fragmentRootView.findViewById(R.id.activity_history_list_progress_iv);
        progressView = fragmentRootView.findViewById(R.id.activity_history_list_progress);

        return fragmentRootView;
    }

    /**
     * One unregisterReceiver call removes the receiver for both filters registered in onResume,
     * and clearing the field makes late deliveries return early.
     */
    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(receiver);
        receiver = null;

    }

    @Override
    public void onResume() {
        super.onResume();

        receiver = new BillHistoryReceiver();

        // Not exported, so only broadcasts from within this app reach the receiver.
        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.BACK_BUTTON_PRESSED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.BILLS_HISTORY_RESPONSE_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private class BillHistoryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Drops deliveries that run after onPause has cleared the field.
            if (receiver == null)
                return;

            // The two actions are tested separately rather than with else; an intent has one
            // action, so at most one branch runs.
            if (intent.getAction().equals("com.quanenor.terminal.BACK_BUTTON_PRESSED"))
                ((TerminalCallbacks) getActivity()).navigateBack();

            if (intent.getAction().equals("com.quanenor.terminal.BILLS_HISTORY_RESPONSE_RECEIVED")) {

                // A response without a bills extra leaves the previous list and total in place.
                // The progress view is still hidden, so the old list or the empty text reappears.
                List<BillHistoryType> billList = intent.getParcelableArrayListExtra("bills");
                if (billList != null) {
                    bills.clear();
                    bills.addAll(billList);
                    adapter.notifyDataSetChanged();
                    updateTotal();
                }

                hideProgress();
            }
        }
    }

}
