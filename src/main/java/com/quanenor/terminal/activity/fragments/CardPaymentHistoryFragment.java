/*
 * Loads card payment history for a chosen period and shows the entries with their summed amount.
 * onCreateView builds five period choices. Picking one cancels any running LoadHistoryTask and
 * starts a new one. The task turns the period into a start and end date, asks PaymentClient for
 * that range in seconds, then on the main thread refills the adapter, updates the total and
 * switches between progress, list and empty views. The loadTask field is shared by the spinner
 * listener and the lifecycle: onPause cancels it, and onResume restarts a task for the same
 * period. While resumed, a back-button broadcast is forwarded to TerminalCallbacks.goBack.
 */
package com.quanenor.terminal.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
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
import com.quanenor.terminal.activity.dialogs.MessageDialog;
import com.quanenor.terminal.activity.others.CardPaymentHistoryAdapter;
import com.quanenor.terminal.util.DateUtils;
import com.quanenor.terminal.util.display.CurrencyFormat;

import app.broadcast.TerminalBroadcaster;
import app.payment.PaymentClient;
import app.payment.PaymentHistoryEntry;
import api.response.RouteListResponse;
import app.session.TaxiState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CardPaymentHistoryFragment extends Fragment {

    private ImageView spinnerButton;
    private Spinner periodSpinner;
    /**
     * The spinner listener reads the selected PeriodItem back from this adapter by position to
     * learn which Period to load.
     */
    ArrayAdapter<PeriodItem> periodAdapter;

    /**
     * Each value maps to one date range in LoadHistoryTask.startDate and endDate.
     */
    private enum Period {
        today,
        currentWeek,
        currentMonth,
        previousMonth,
        previousPreviousMonth;
    }

    /**
     * Pairs a Period with its display text; toString returns the label because ArrayAdapter
     * renders items with toString.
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


    private ListView historyList;
    private CardPaymentHistoryAdapter adapter;
    private View emptyView;
    private TextView totalText;
    /**
     * Non-null only between onResume and onPause; BackButtonReceiver checks it so a broadcast
     * delivered after unregistering does nothing.
     */
    private BackButtonReceiver receiver = null;

    protected ImageView progressIcon;
    protected View progressView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_card_payment_history,
                container, false);
        historyList =  root.findViewById(R.id.fragment_card_payment_history_lv);
        adapter = new CardPaymentHistoryAdapter(getActivity(), new ArrayList<PaymentHistoryEntry>());
        historyList.setAdapter(adapter);
        emptyView = root.findViewById(R.id.fragment_card_payment_history_empty_tv);
        spinnerButton = (ImageView) root.findViewById(R.id.fragment_card_payment_history_spinner_btn);
        // The image next to the spinner only opens the spinner's dropdown, so both controls lead
        // to the same selection.
        spinnerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                periodSpinner.performClick();
            }
        });
        periodSpinner = (Spinner) root.findViewById(R.id.fragment_card_payment_history_spinner);
        String[] monthNames = getResources().getStringArray(R.array.months);
        List<PeriodItem> periodItems = new ArrayList<>();
        periodItems.add( new PeriodItem( Period.today, getString(R.string.today) ));
        periodItems.add( new PeriodItem( Period.currentWeek, getString(R.string.currentWeek) ));
        periodItems.add( new PeriodItem( Period.currentMonth, getString(R.string.currentMonth) ));
        // Calendar.MONTH is zero-based, and adding 12 before the modulo keeps the index
        // non-negative. In January (0) the index is (0 - 1 + 12) % 12 = 11, the last entry of the
        // months array.
        periodItems.add( new PeriodItem( Period.previousMonth, monthNames[(Calendar.getInstance().get(Calendar.MONTH) - 1 + 12) % 12] ));
        // Same wrap for two months back: in February (1) the index is (1 - 2 + 12) % 12 = 11.
        periodItems.add( new PeriodItem( Period.previousPreviousMonth, monthNames[(Calendar.getInstance().get(Calendar.MONTH) - 2 + 12) % 12] ));

        periodAdapter = new ArrayAdapter<>(requireActivity(), R.layout.text_spinner_item, periodItems);
        periodSpinner.setAdapter(periodAdapter);
        // Selecting a period is the only place a load starts, including the spinner's initial
        // selection.
        periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A task cancelled with cancel(true) does not get onPostExecute, so a slower
                // earlier request cannot overwrite the list of the newly chosen period.
                if (loadTask!=null) {
                    loadTask.cancel(true);
                    loadTask = null;
                }
                loadTask = new LoadHistoryTask((periodAdapter.getItem( position )).getPeriod());
                loadTask.execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // NOP
            }
        });
        totalText = (TextView) root.findViewById( R.id.fragment_card_payment_history_total );
        // The total reads zero until a load succeeds.
        totalText.setText( CurrencyFormat.formatMoney( 0.0 ));

        View headerView = root.findViewById(R.id.fragment_card_payment_history_list_header);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the header sends the same back-button broadcast that BackButtonReceiver
                // turns into goBack, so both take one path.
                new TerminalBroadcaster( getActivity() ).notifyBackButtonPressed();
            }
        });

        progressIcon = (ImageView) root.findViewById(R.id.fragment_card_payment_history_progress_iv);
        progressView = root.findViewById(R.id.fragment_card_payment_history_progress);

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Nulling the field makes any late onReceive
        // return early.
        getActivity().unregisterReceiver(receiver);
        receiver = null;

        // The reference is kept so onResume can see isCancelled and reload the same period.
        if (loadTask!=null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        receiver = new BackButtonReceiver();
        // Not exported, so only broadcasts sent from inside this app reach the receiver.
        ContextCompat.registerReceiver( requireActivity(), receiver,  new IntentFilter( "com.quanenor.terminal.BACK_BUTTON_PRESSED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Before any period has been selected loadTask is null, and nothing is reloaded here.
        if (loadTask != null && loadTask.isCancelled()) {
            loadTask = new LoadHistoryTask(loadTask.period);
            loadTask.execute();
        }
    }

    private class BackButtonReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (receiver == null) {
                return;
            }
            if (intent.getAction().equals( "com.quanenor.terminal.BACK_BUTTON_PRESSED") ) {
                ( (TerminalCallbacks)getActivity() ).goBack();
            }
        }
    }

    /**
     * Runs one history request for a fixed period. The response's routes list holds the payment
     * entries.
     */
    private class LoadHistoryTask extends AsyncTask<Void, Void, RouteListResponse> {

        final Period period;

        public LoadHistoryTask( Period period ) {
            this.period = period;
        }

        @Override
        protected RouteListResponse doInBackground(Void... avoid) {
            // With no activity the network call is skipped and null is returned.
            if (getActivity() == null) {
                return null;
            }
            TaxiState taxiState = TaxiState.instance;
            // The client is built from the session's base number and send counter held in
            // TaxiState.
            PaymentClient client = new PaymentClient( taxiState.getBaseNumber(), taxiState.getSendCounter());
            Date startDate = startDate();
            Date endDate = endDate();
            // Date.getTime is in milliseconds, so dividing by 1000 gives Unix seconds, e.g.
            // 1,700,000,000,000 ms becomes 1,700,000,000.
            return client.getPaymentHistory( startDate.getTime()/1000, endDate.getTime()/1000 );
        }

        /**
         * Lower bound of the range. The default branch returns the current time, but every Period
         * value has its own case.
         */
        Date startDate() {
            switch (period) {
                case  today:
                    return DateUtils.startOfDay(new Date());
                case currentWeek:
                    return DateUtils.startOfWeek(new Date());
                case currentMonth:
                    return DateUtils.startOfMonth(new Date());
                case previousMonth:
                    // Shift back one month, then take that month's first day; on 15 March this
                    // gives 1 March's predecessor, 1 February.
                    return DateUtils.startOfMonth(DateUtils.addMonths(new Date(), -1));
                case previousPreviousMonth:
                    return DateUtils.startOfMonth(DateUtils.addMonths(new Date(), -2));
                default:
                    return new Date();
            }
        }

        Date endDate() {
            switch (period) {
                case  today:
                    // Upper bound for today is the start of tomorrow, so the range spans midnight
                    // to midnight.
                    return DateUtils.startOfDay(DateUtils.addDays(new Date(),1));
                case currentWeek:
                    return DateUtils.endOfWeek(new Date());
                case currentMonth:
                    return DateUtils.startOfNextMonth(new Date());
                case previousMonth:
                    // Previous month ends where the current month starts, matching startDate's
                    // first-of-month bound.
                    return DateUtils.startOfNextMonth(DateUtils.addMonths(new Date(), -1));
                case previousPreviousMonth:
                    return DateUtils.startOfNextMonth(DateUtils.addMonths(new Date(), -2));
                default:
                    return new Date();
            }
        }

        @Override
        protected void onPostExecute(final RouteListResponse response) {
            super.onPostExecute(response);
            // hideProgress sets list visibility from the adapter's old content; the block below
            // sets it again after the refill.
            hideProgress();
            if (null != response &&
                    response.isSuccess()) {
                // Clearing first keeps entries from the previous period from piling up with the
                // new ones.
                adapter.clear();
                for ( PaymentHistoryEntry entry : response.routes ) {
                    adapter.add( entry );
                }
                adapter.notifyDataSetChanged();
                updateTotal(response);
                if (response == null ||
                        response.routes.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    historyList.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    historyList.setVisibility(View.VISIBLE);
                }
            } else {
                // On a null or unsuccessful response the previous list and total stay as they
                // were, and only a dialog is shown.
                new MessageDialog(getActivity(),getActivity().getString(R.string.error), getActivity().getString( R.string.communication_error)).show();
            }
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }
    }

    private LoadHistoryTask loadTask = null;

    /**
     * Sums the amount of every entry, e.g. 12.50 + 7.50 shows 20.00 through CurrencyFormat; a null
     * response shows zero.
     */
    private void updateTotal( RouteListResponse response ) {
        if ( response == null ) {
            totalText.setText(CurrencyFormat.formatMoney(0.0));
        } else {
            double totalValue = 0;
            for ( PaymentHistoryEntry entry : response.routes ) {
                totalValue += entry.amount;
            }
            totalText.setText( CurrencyFormat.formatMoney( totalValue ) );
        }
    }

    /**
     * Hides both the list and the empty text so only the rotating progress icon is visible while
     * loading.
     */
    private void showProgress() {
        progressView.setVisibility(View.VISIBLE);
        historyList.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        progressIcon.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.progress_rotation));
    }

    private void hideProgress() {
        progressView.setVisibility(View.GONE);
        updateEmptyState();
        progressIcon.clearAnimation();
    }

    /**
     * Chooses between the list and the empty text by adapter count, so an empty result shows the
     * empty message.
     */
    private void updateEmptyState() {
        if ( adapter.getCount() > 0) {
            historyList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else{
            historyList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

}
