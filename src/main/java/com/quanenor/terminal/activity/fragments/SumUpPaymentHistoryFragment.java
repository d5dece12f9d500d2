/*
 * Shows SumUp transactions for a chosen period as a list, with an empty or error message, a
 * progress indicator and a total of the successful amounts. Selecting a period cancels running
 * tasks, clears the list and starts an authentication task. Its token then starts a transaction
 * history task for the period's start and end dates, and that result fills the adapter and the
 * total. onPause cancels both tasks and records whether a load was running so onResume can start
 * it again. The same pair of methods registers and unregisters a receiver that turns back-button
 * broadcasts into handleBackPressed on the host activity.
 */
package com.quanenor.terminal.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.others.SumUpPaymentHistoryAdapter;
import com.quanenor.terminal.util.DateUtils;
import com.quanenor.terminal.util.display.CurrencyFormat;

import app.broadcast.TerminalBroadcaster;

import sumup.payment.SumUpClient.AccessToken;
import sumup.payment.SumUpClient.TransactionHistory;
import sumup.task.AuthenticationTask;
import sumup.task.TransactionHistoryTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SumUpPaymentHistoryFragment extends Fragment
{
    private ListView historyList;
    private TextView emptyView;
    private TextView totalView;
    private SumUpPaymentHistoryAdapter historyAdapter;
    private Spinner periodSpinner;
    private ImageView spinnerButton;
    protected View progressLayout;
    protected ImageView progressIcon;
    ArrayAdapter<PeriodItem> periodAdapter;

    /**
     * Period choices offered by the spinner; PeriodItem maps each one to a date range.
     */
    private enum Period
    {
        today,
        currentWeek,
        currentMonth,
        previousMonth,
        previousPreviousMonth
    }

    /**
     * Non-null only between onResume and onPause; onReceive checks it so late broadcasts are
     * ignored.
     */
    private BackButtonReceiver backButtonReceiver = null;
    /**
     * The authentication task, first step of each load; cancelTasks cancels it and clears the
     * field.
     */
    private AuthenticationTask summaryTask = null;
    private TransactionHistoryTask paymentsTask = null;
    /**
     * Set in onPause when the progress layout was visible, meaning a load was interrupted and
     * should run again.
     */
    private boolean reloadOnResume = false;

    /**
     * Called when a load ends. updateEmptyState then sets list and message visibility from the
     * adapter count, which matches what the callbacks just set because the adapter is empty on
     * each error path.
     */
    private void hideProgress()
    {
        progressLayout.setVisibility(View.GONE);
        updateEmptyState();
        progressIcon.clearAnimation();
    }

    /**
     * Adds up only transactions whose status is "SUCCESSFUL": for example, 10.0 successful, 5.0
     * failed and 2.5 successful give 12.5. A null history shows zero.
     */
    private void showTotal(TransactionHistory paymentsHistory)
    {
        if (paymentsHistory == null)
        {
            totalView.setText(CurrencyFormat.formatMoney(0.0));
        }
        else
        {
            double total = 0;
            for (TransactionHistory.Transaction transaction : paymentsHistory.transactions)
            {
                if (transaction.status.equals("SUCCESSFUL"))
                    total += transaction.amount;
            }

            totalView.setText(CurrencyFormat.formatMoney(total));
        }
    }

    /**
     * One spinner entry. toString supplies the shown label, and the date methods compute the range
     * from the current time on each call.
     */
    private static class PeriodItem
    {
        private final Period period;
        private final String label;

        public PeriodItem(Period period, String label)
        {
            this.period = period;
            this.label = label;
        }

        /**
         * Start of the range: the start of today, of this week, or of the month zero, one or two
         * months back.
         */
        public Date getStartDate()
        {
            switch(this.period)
            {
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
         * End of the range: the start of the next day, endOfWeek, or startOfNextMonth of the month
         * zero, one or two months back.
         */
        public Date getEndDate()
        {
            switch(this.period)
            {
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
        public String toString() { return this.label; }
    }

    /**
     * Hides both the list and the message while a load runs; hideProgress brings one of them back.
     */
    private void showProgress()
    {
        progressLayout.setVisibility(View.VISIBLE);
        historyList.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        progressIcon.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.progress_rotation));
    }

    /**
     * Cancels each running task with interruption and drops its reference, so a later call does
     * not cancel a finished task again.
     */
    private void cancelTasks()
    {
        if (paymentsTask != null)
        {
            paymentsTask.cancel(true);
            paymentsTask = null;
        }

        if (summaryTask != null)
        {
            summaryTask.cancel(true);
            summaryTask = null;
        }
    }

    private void updateEmptyState()
    {
        if (historyAdapter.getCount() > 0)
        {
            historyList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        else
        {
            historyList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_sumup_payment_history, container, false);

        historyList = (ListView) rootView.findViewById(R.id.fragment_sumup_payment_history_lv);
        // The adapter starts empty and is filled by the history callback.
        historyAdapter = new SumUpPaymentHistoryAdapter(getActivity(), new ArrayList<>());
        historyList.setAdapter(historyAdapter);

        emptyView = (TextView) rootView.findViewById(R.id.fragment_sumup_payment_history_empty_tv);

        spinnerButton = (ImageView) rootView.findViewById(R.id.fragment_sumup_payment_history_spinner_btn);
        spinnerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the image opens the spinner's dropdown.
                periodSpinner.performClick();
            }
        });

        periodSpinner = (Spinner) rootView.findViewById(R.id.fragment_sumup_payment_history_spinner);

        String[] months = getResources().getStringArray(R.array.months);
        List<PeriodItem> periodList = new ArrayList<>();
        periodList.add(new PeriodItem(Period.today, getString(R.string.today)));
        periodList.add(new PeriodItem(Period.currentWeek, getString(R.string.currentWeek)));
        periodList.add(new PeriodItem(Period.currentMonth, getString(R.string.currentMonth)));
        // Labels for the earlier months come from the months array by month index; adding 12
        // before the modulo wraps the index. In January MONTH is 0, so the previous month uses (0
        // - 1 + 12) % 12 = 11 and the month before it uses 10.
        periodList.add(new PeriodItem(Period.previousMonth, months[(Calendar.getInstance().get(Calendar.MONTH) - 1 + 12) % 12]));
        periodList.add(new PeriodItem(Period.previousPreviousMonth,months[(Calendar.getInstance().get(Calendar.MONTH) - 2 + 12) % 12]));

        periodAdapter = new ArrayAdapter<PeriodItem>(getActivity(), R.layout.text_spinner_item,
                periodList);
        periodSpinner.setAdapter(periodAdapter);

        periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id)
            {
                cancelTasks();
                // A new period starts empty, so a failed load shows its error and no earlier rows or total.
                historyAdapter.clear();
                // Resets the total to zero until the new history arrives.
                showTotal(null);

                summaryTask = new AuthenticationTask(new AuthenticationTask.AuthenticationListener()
                {
                    @Override
                    public void onStarted() { showProgress(); }

                    @Override
                    public void onFinished(AccessToken accessToken)
                    {
                        // The dates are computed when the token arrives, not when the period was
                        // chosen.
                        Date startDate = periodAdapter.getItem(position).getStartDate();
                        Date endDate = periodAdapter.getItem(position).getEndDate();

                        // A null or empty token skips the history request and shows the response
                        // error.
                        if ((accessToken != null) && !accessToken.token.equals(""))
                        {
                            paymentsTask = new TransactionHistoryTask(accessToken.token, startDate, endDate, new TransactionHistoryTask.TransactionHistoryListener()
                            {
                                @Override
                                public void onStarted() { }

                                @Override
                                public void onFinished(TransactionHistory paymentsHistory)
                                {
                                    // A null response leaves the list empty, as the period was
                                    // chosen, and shows the error.
                                    if (paymentsHistory != null)
                                    {
                                        historyAdapter.clear();
                                        for(TransactionHistory.Transaction transaction : paymentsHistory.transactions)
                                            historyAdapter.add(transaction);
                                        historyAdapter.notifyDataSetChanged();

                                        showTotal(paymentsHistory);

                                        // A valid but empty result shows the no-payment text
                                        // instead of the error.
                                        if (paymentsHistory.transactions.isEmpty())
                                        {
                                            historyList.setVisibility(View.GONE);
                                            emptyView.setVisibility(View.VISIBLE);
                                            emptyView.setText(getString(R.string.no_payment_in_period));
                                        }
                                        else
                                        {
                                            historyList.setVisibility(View.VISIBLE);
                                            emptyView.setVisibility(View.GONE);
                                        }
                                    }
                                    else
                                    {
                                        historyList.setVisibility(View.GONE);
                                        emptyView.setVisibility(View.VISIBLE);
                                        emptyView.setText(getString(R.string.sumup_payment_history_response_error));
                                    }

                                    hideProgress();
                                }
                            });
                            paymentsTask.execute();
                        }
                        else
                        {
                            historyList.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            emptyView.setText(getString(R.string.sumup_payment_history_response_error));

                            hideProgress();
                        }
                    }
                });
                summaryTask.execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        totalView = (TextView) rootView.findViewById(R.id.fragment_sumup_payment_history_total);
        totalView.setText(CurrencyFormat.formatMoney(0.0));

        View header = rootView.findViewById(R.id.fragment_sumup_payment_history_list_header);
        // Tapping the header sends a broadcast through TerminalBroadcaster instead of calling the
        // activity; BackButtonReceiver handles it.
        header.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TerminalBroadcaster bradcaster = new TerminalBroadcaster(getActivity());
                bradcaster.notifyBackButtonPressed();
            }
        });

        progressIcon = (ImageView)rootView.findViewById(R.id.fragment_sumup_payment_history_list_progress_iv);
        progressLayout = rootView.findViewById(R.id.fragment_sumup_payment_history_list_progress);

        return rootView;
    } 

    @Override
    public void onPause()
    {
        super.onPause();

        getActivity().unregisterReceiver(backButtonReceiver);
        backButtonReceiver = null;

        // Read before cancelTasks, while the progress layout still shows that a load was running.
        reloadOnResume = (progressLayout.getVisibility() == View.VISIBLE);
        cancelTasks();
    }


    @Override
    public void onResume()
    {
        super.onResume();

        backButtonReceiver = new BackButtonReceiver();
        // Not exported, so broadcasts from other apps are not delivered.
        ContextCompat.registerReceiver(getActivity(), backButtonReceiver, new IntentFilter("com.quanenor.terminal.BACK_BUTTON_PRESSED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // A load cancelled by onPause is started again for the still selected period.
        if (reloadOnResume)
        {
            reloadOnResume = false;
            // Calls the listener with the current selection, which repeats the cancel, the clear
            // and both tasks.
            periodSpinner.getOnItemSelectedListener().onItemSelected(periodSpinner, periodSpinner.getSelectedView(),
                    periodSpinner.getSelectedItemPosition(), periodSpinner.getSelectedItemId());
        }
    }


    /**
     * Acts only on BACK_BUTTON_PRESSED and forwards it to the host activity's handleBackPressed,
     * so the host must implement TerminalCallbacks.
     */
    private class BackButtonReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String rreaderString = "onReceive " + intent.getAction();
            if (backButtonReceiver == null)
                return;

            if (intent.getAction().equals("com.quanenor.terminal.BACK_BUTTON_PRESSED"))
            {
                TerminalCallbacks terminalActivity = ((TerminalCallbacks)getActivity());
                terminalActivity.handleBackPressed();
            }
        }
    }
}
