/*
 * Shows the voucher transactions for a chosen period, together with their summed total. Picking a
 * period in the spinner cancels any running LoadHistoryTask and starts a new one. The task works
 * out start and end dates, queries VoucherApi off the UI thread with bounds in epoch seconds, then
 * fills the adapter, total and list or empty view, or shows an error dialog. onPause cancels an
 * unfinished load and remembers its period in pendingPeriod so onResume can restart it. While
 * resumed, a receiver forwards back-button broadcasts to the host activity's TerminalCallbacks.
 */
package com.quanenor.terminal.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.dialogs.MessageDialog;
import com.quanenor.terminal.activity.others.PaymentHistoryAdapter;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.util.DateUtils;
import com.quanenor.terminal.util.display.CurrencyFormat;

import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;
import api.task.VoucherApi;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PaymentHistoryFragment extends Fragment {

    private ListView historyList;
    private PaymentHistoryAdapter adapter;
    private View emptyView;
    private Spinner periodSpinner;
    private ImageView spinnerButton;

    private HistoryReceiver historyReceiver = null; // receives back button notifications

    private TextView totalText;

    ArrayAdapter<PeriodOption> periodAdapter;
    /**
     * Holds at most one load; every new load cancels and replaces the previous one.
     */
    private LoadHistoryTask loadTask = null;
    /**
     * Period of a load interrupted by onPause, consumed and cleared in onResume.
     */
    private Period pendingPeriod = null;

    /**
     * Each value selects a start/end pair in LoadHistoryTask.getStartDate and getEndDate.
     */
    private enum Period {
        today,
        currentWeek,
        currentMonth,
        previousMonth,
        previousPreviousMonth
    }

    /**
     * ArrayAdapter displays items via toString, so the label shown in the spinner is returned
     * there while the period travels with it.
     */
    private static class PeriodOption {
        private final Period period;
        private final String label;

        public PeriodOption(Period period, String label) {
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

    protected ImageView progressIcon;
    protected View progressView;

    /**
     * updateEmptyState chooses between the list and the empty view from the adapter's current
     * count, and onPostExecute corrects that choice after the adapter has been refilled.
     */
    private void hideLoading() {
        progressView.setVisibility(View.GONE);
        updateEmptyState();
        progressIcon.clearAnimation();
    }

    /**
     * A null history shows zero. Otherwise the amounts are summed as doubles, so transactions of
     * 12.50 and 7.25 show 19.75.
     */
    private void showTotal(VoucherApi.TransactionHistory history) {
        if (history == null) {
            totalText.setText(CurrencyFormat.formatMoney(0.0));
        } else {
            double total = 0;
            for (VoucherApi.Transaction t : history.transactions) {
                total += t.amount;
            }
            totalText.setText(CurrencyFormat.formatMoney(total));
        }
    }

    /**
     * Hides both the list and the empty view so only the spinning progress icon is visible while
     * loading.
     */
    private void showLoading() {
        progressView.setVisibility(View.VISIBLE);
        historyList.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        progressIcon.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.progress_rotation));
    }

    /**
     * The period is fixed per task so that onPause can read it back into pendingPeriod.
     */
    private class LoadHistoryTask extends AsyncTask<Void, Void, VoucherApi.TransactionHistory> {

        final Period period;

        public LoadHistoryTask(Period period) {
            this.period = period;
        }

        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected VoucherApi.TransactionHistory doInBackground(Void... params) {
            // With no attached activity the task returns null, which onPostExecute treats as a
            // communication error.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                VoucherApi api = new VoucherApi();

                Date start = getStartDate();
                Date end = getEndDate();

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
                // the parsed licence number is not used
                Integer.valueOf(sp.getString("pref_key_licence", "0")).intValue();

                TaxiState state = TaxiState.instance;
                // Date bounds are converted from milliseconds to seconds since the epoch before
                // the call.
                return api
                        .getTransactionHistory(state.getBaseNumber(), state.getSendCounter(), start.getTime() / 1000, end.getTime() / 1000, 0);
            }
            return null;
        }

        /**
         * For past months the current date is first shifted back. previousMonth goes back one
         * month and then takes the start of that month; the default branch is reached by no enum
         * value.
         */
        Date getStartDate() {
            switch (period) {
                case today:
                    return DateUtils.startOfDay(new Date());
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
         * Day and month periods end at the start of the next day or month. For example,
         * previousMonth ends at the start of the month after (now minus one month), which is the
         * start of the current month. currentWeek uses endOfWeek instead.
         */
        Date getEndDate() {

            switch (period) {
                case today:
                    return DateUtils.startOfDay(DateUtils.addDays(new Date(), 1));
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


        @Override
        protected void onPostExecute(VoucherApi.TransactionHistory response) {
            super.onPostExecute(response);

            hideLoading();
            if (response != null) {
                String message = "GetDriverPreferencesTask: response status = " + response.errorCode;
            }

            // Only an errorCode of -1 takes the success branch; a null response or any other code
            // shows the error dialog.
            if (response != null && response.errorCode == -1) {
                // Cleared before adding so switching periods replaces the rows instead of
                // appending to them.
                adapter.clear();
                for (VoucherApi.Transaction transaction : response.transactions) {
                    adapter.add(transaction);
                }
                adapter.notifyDataSetChanged();

                showTotal(response);

                if (response == null || response.transactions.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    historyList.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    historyList.setVisibility(View.VISIBLE);
                }

            } else {
                // The message text comes from VoucherApi's lookup for the returned code, or is the
                // generic communication error when there was no response.
                final MessageDialog dialog = new MessageDialog(getActivity(), getActivity().getString(R.string.error),
                        response != null ? VoucherApi.getErrorMessage(response.errorCode, MyApplication.getInstance().getBaseContext()) : getActivity().getString(R.string.communication_error));
                dialog.show();
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_history, container, false);

        historyList = view.findViewById(R.id.activity_history_lv);
        // Starts empty; rows only arrive from LoadHistoryTask.
        adapter = new PaymentHistoryAdapter(getActivity(), new ArrayList<>());
        historyList.setAdapter(adapter);

        emptyView = view.findViewById(R.id.activity_history_empty_tv);

        spinnerButton = view.findViewById(R.id.activity_history_spinner_btn);
        spinnerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The separate image acts as the spinner's dropdown trigger.
                periodSpinner.performClick();
            }
        });

        periodSpinner = view.findViewById(R.id.activity_history_spinner);

        String[] months = getResources().getStringArray(R.array.months);
        List<PeriodOption> options = new ArrayList<>();
        options.add(new PeriodOption(Period.today, getString(R.string.today)));
        options.add(new PeriodOption(Period.currentWeek, getString(R.string.currentWeek)));
        options.add(new PeriodOption(Period.currentMonth, getString(R.string.currentMonth)));
        // Calendar.MONTH is zero-based and adding 12 before the modulo wraps the year. In January
        // (0), the previous month is index (0-1+12)%12 = 11 and the month before that is
        // (0-2+12)%12 = 10.
        options.add(new PeriodOption(Period.previousMonth, months[(Calendar.getInstance().get(Calendar.MONTH) - 1 + 12) % 12]));
        options.add(new PeriodOption(Period.previousPreviousMonth, months[(Calendar.getInstance().get(Calendar.MONTH) - 2 + 12) % 12]));
        periodAdapter = new ArrayAdapter<PeriodOption>(getActivity(), R.layout.text_spinner_item, options);
        periodSpinner.setAdapter(periodAdapter);

        periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Cancelling an AsyncTask stops its onPostExecute from running, so a slower result
                // for the old period cannot overwrite the new one.
                if (loadTask != null) {
                    loadTask.cancel(true);
                    loadTask = null;
                }

                loadTask = new LoadHistoryTask(periodAdapter.getItem(position).getPeriod());
                loadTask.execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        totalText = view.findViewById(R.id.activity_history_total);
        // Zero is shown until the first load completes.
        totalText.setText(CurrencyFormat.formatMoney(0.0));

        view.findViewById(R.id.fragment_payment_history_list_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TerminalBroadcaster terminalBroadcaster = new TerminalBroadcaster(getActivity());
                terminalBroadcaster.notifyBackButtonPressed();
            }
        });

        progressIcon = view.findViewById(R.id.activity_history_list_progress_iv);
        progressView = view.findViewById(R.id.activity_history_list_progress);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(historyReceiver);
        historyReceiver = null;

        if (loadTask != null) {
            // The period is only remembered if the load had not finished, so a completed load is
            // not repeated on resume.
            if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                pendingPeriod = loadTask.period;
            }
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        historyReceiver = new HistoryReceiver();
        // RECEIVER_NOT_EXPORTED restricts the receiver to this app's own back-button broadcasts.
        ContextCompat.registerReceiver(getActivity(), historyReceiver, new IntentFilter("com.quanenor.terminal.BACK_BUTTON_PRESSED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Restarts the interrupted load unless one is already running; pendingPeriod is cleared
        // either way so it cannot fire twice.
        if (pendingPeriod != null && loadTask == null) {
            loadTask = new LoadHistoryTask(pendingPeriod);
            loadTask.execute();
        }
        pendingPeriod = null;
    }

    private class HistoryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = "onReceive " + intent.getAction();

            // onPause nulls the field, so a delivery arriving after unregistering is dropped here.
            if (historyReceiver == null) {
                return; // unregistered!
            }

            // The cast requires the host activity to implement TerminalCallbacks; any other
            // activity causes a ClassCastException.
            if (intent.getAction().equals("com.quanenor.terminal.BACK_BUTTON_PRESSED")) {
                ((TerminalCallbacks) getActivity()).handleBackButton();
            }
        }
    }

    /**
     * Driven by the adapter's count rather than the last response, so it reflects whatever rows
     * are currently loaded.
     */
    private void updateEmptyState() {

        if (adapter.getCount() > 0) {
            historyList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            historyList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }
}
