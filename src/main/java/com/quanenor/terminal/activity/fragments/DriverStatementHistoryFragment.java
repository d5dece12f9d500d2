/*
 * Lists the driver statements received for a month picked in a spinner and opens a chosen
 * statement in an external viewer. Choosing a period sends that period's start and end dates
 * through the activity's connection and shows a progress view. The reply arrives as a
 * DRIVER_STATEMENTS_HISTORY_RESPONSE_RECEIVED broadcast, which refills the shared statements list
 * that the adapter reads and then hides the progress view. Clicking the header broadcasts a back
 * press, and this fragment's receiver hands that back press to the host activity.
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.others.DriverStatementHistoryAdapter;
import com.quanenor.terminal.service.ConnectionCallbacks;
import com.quanenor.terminal.types.DriverStatementHistoryType;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.DateUtils;

import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/*
 * driver statement history fragment: contains list of received driver statements
 */

public class DriverStatementHistoryFragment extends Fragment
{
	private View emptyView;
	private DriverStatementHistoryAdapter adapter;
	private ListView listView;
	private Spinner periodSpinner;
	/**
	 * Package-private, unlike the other fields; it backs the spinner with three month entries.
	 */
	ArrayAdapter<DriverStatementPeriodItem> periodAdapter;
	private ImageView spinnerButton;
	/**
	 * The same list instance is given to the adapter, so it is changed in place and never
	 * replaced.
	 */
	private List<DriverStatementHistoryType> statements = new ArrayList<>();
	/**
	 * Non-null only between onResume and onPause; onReceive uses it to ignore broadcasts while
	 * paused.
	 */
	private DriverStatementReceiver receiver = null;

    protected ImageView progressImage;
    protected View progressView;

	/**
	 * Five periods are defined, but this spinner offers only the three month periods.
	 */
	private enum DriverStatementPeriod
	{
		today,
		currentWeek,
		currentMonth,
		previousMonth,
		previousPreviousMonth
	}

	/**
	 * Spinner entry: ArrayAdapter shows its toString label, and the selection logic reads its
	 * period.
	 */
	private static class DriverStatementPeriodItem
	{
		private final DriverStatementPeriod period;
		private final String label;

		public DriverStatementPeriodItem(DriverStatementPeriod period, String label)
		{
			this.period = period;
			this.label = label;
		}

		public DriverStatementPeriod getPeriod()
		{
			return period;
		}

		@Override
		public String toString()
		{
			return label;
		}
	}

   	/**
   	 * Does nothing if there is no selection, no hosting activity or no connection. The progress
   	 * view appears only when a request is actually sent, so it is never left spinning without one.
   	 */
   	private void requestSelectedPeriod()
   	{
   		DriverStatementPeriodItem selectedItem = (DriverStatementPeriodItem) periodSpinner.getSelectedItem();
		if (selectedItem != null)
		{
			DriverStatementPeriod period = selectedItem.getPeriod();
			TerminalCallbacks activity = (TerminalCallbacks) getActivity();
			if (activity != null)
			{
				ConnectionCallbacks connection = activity.getConnection();
				if (connection != null)
				{
				    showProgress();
					connection.setOrderTimeRange(getPeriodStart(period), getPeriodEnd(period));
				}
			}
		}
   	}

	/**
	 * Hides the progress view and then shows either the list or the empty text, depending on
	 * whether statements holds any entries.
	 */
	private void hideProgress()
    {
        progressView.setVisibility(View.GONE);
        updateListVisibility();
        progressImage.clearAnimation();
    }

	/**
	 * Builds the download link from the configured statement host and the statement hash, then
	 * opens it with ACTION_VIEW so that another app handles it.
	 */
	private void openStatement(DriverStatementHistoryType driverStatement)
	{
        String downloadUrl;
        // One particular configured host gets a query-string link that also carries the current
        // send counter. Every other host gets a download path with the hash appended.
        if (AppPreferences.getDriverSettlementStatementHostAddress().equals("statements.example"))
        {
            downloadUrl = "http://statements.example/driver-statement?l=" + TaxiState.instance.getSendCounter() + "&b=" + driverStatement.hash;
        }
        else
        {
            downloadUrl = AppPreferences.getDriverSettlementStatementHostAddress() + "/download/driver-statement/" + driverStatement.hash;
        }
        String logInfo = "Download DriverStatement: " + downloadUrl;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(downloadUrl));
        startActivity(intent);
	}

	/**
	 * Hides both the list and the empty text while a request is pending; hideProgress restores
	 * whichever one applies.
	 */
	private void showProgress()
    {
        progressView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        progressImage.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.progress_rotation));
    }

    private void updateListVisibility()
    {
        if (statements.size() > 0)
        {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        else
        {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Start of the range for each period. The month periods step back 1 or 2 months from now and
     * take the start of that month.
     */
    Date getPeriodStart(DriverStatementPeriod period)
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
     * End of the range. The month periods end at the start of the following month; for example,
     * previousMonth in March runs from 1 February to the start of 1 March.
     */
    Date getPeriodEnd(DriverStatementPeriod period)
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

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_driver_statement_history, container, false);
		listView = (ListView) v.findViewById(R.id.activity_history_lv);
		// The adapter reads the statements list, so notifyDataSetChanged after refilling it is
		// enough to redraw.
		adapter = new DriverStatementHistoryAdapter(getActivity(), statements);
        listView.setAdapter(adapter);
        // Tapping a row passes its statement to openStatement.
        adapter.setListener(this::openStatement);

		emptyView = v.findViewById(R.id.activity_history_empty_tv);

		// setup spinner button
		spinnerButton = (ImageView) v.findViewById(R.id.activity_history_spinner_btn);
		// The image button only opens the spinner's own dropdown.
		spinnerButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				periodSpinner.performClick();
			}
		});

        // Prepare items for spinner
        periodSpinner = (Spinner) v.findViewById(R.id.activity_history_spinner);
        // The months array needs at least 12 entries, indexed the same way as Calendar.MONTH (0 to
        // 11).
        String[] months = getResources().getStringArray(R.array.months);
        List<DriverStatementPeriodItem> periodItems = new ArrayList<>();
        periodItems.add(new DriverStatementPeriodItem(DriverStatementPeriod.currentMonth, getString(R.string.currentMonth)));
        periodItems.add(new DriverStatementPeriodItem(DriverStatementPeriod.previousMonth,
                months[(Calendar.getInstance().get(Calendar.MONTH)-1+12)%12]));
        periodItems.add(new DriverStatementPeriodItem(DriverStatementPeriod.previousPreviousMonth,
                months[(Calendar.getInstance().get(Calendar.MONTH)-2+12)%12]));
        periodAdapter = new ArrayAdapter<DriverStatementPeriodItem>(getActivity(), R.layout.text_spinner_item, periodItems);
        periodSpinner.setAdapter(periodAdapter);
        // Any change of selection sends a new request; Spinner also reports its first selection
        // after layout, so the first request needs no user action.
        periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Request statements for the newly selected period
                requestSelectedPeriod();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

		View header = v.findViewById(R.id.fragment_payment_history_list_header);
		// A header tap goes through the same broadcast as the device back button.
		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        TerminalBroadcaster adapter = new TerminalBroadcaster(getActivity());
		        adapter.notifyBackButtonPressed();
			}
		});

        // Looked up last; the progress methods need these views, so they are only valid after
        // onCreateView.
        progressImage = (ImageView) v.findViewById(R.id.activity_history_list_progress_iv);
        progressView = v.findViewById(R.id.activity_history_list_progress);

		return v;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Unregisters the receiver that onResume registered, so these calls must stay paired.
		getActivity().unregisterReceiver(receiver);
		receiver = null;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// One receiver instance is registered for both actions; onReceive tells them apart by
		// action string.
		receiver = new DriverStatementReceiver();
		ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.BACK_BUTTON_PRESSED"),
				ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), receiver, new IntentFilter("com.quanenor.terminal.DRIVER_STATEMENTS_HISTORY_RESPONSE_RECEIVED"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	private class DriverStatementReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String message = "onReceive " + intent.getAction();
			// Clearing receiver in onPause switches off handling here.
			if (receiver == null)
			{
				return;
			}

			if (intent.getAction().equals("com.quanenor.terminal.BACK_BUTTON_PRESSED"))
			{
				((TerminalCallbacks) getActivity()).handleBackPressed();
			}

            if (intent.getAction().equals("com.quanenor.terminal.DRIVER_STATEMENTS_HISTORY_RESPONSE_RECEIVED"))
            {
                ArrayList<DriverStatementHistoryType> receivedStatements = intent.getParcelableArrayListExtra("driverStatements");
                // A reply without the extra keeps the current list, but the progress view is still
                // hidden below.
                if(receivedStatements != null)
                {
                    statements.clear();
                    statements.addAll(receivedStatements);
                    adapter.notifyDataSetChanged();
                }
                // Runs for every response so that the progress view never stays visible after a
                // reply.
                hideProgress();
            }

		}
	}
}
