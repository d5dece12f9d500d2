/*
 * Shows shift records for a month chosen from a three-entry spinner, narrowed by a filter spinner,
 * and can let the user assign or unassign a shift. Choosing a period asks the service connection
 * for shifts, shows a progress view and arms a 20-second timeout. The GET_SHIFTS_REPLY_RECEIVED
 * broadcast makes filterShifts rebuild the visible list from the shared TaxiState session data,
 * hides progress and cancels the timeout. A SHIFTS_CHANGED broadcast re-requests the selected
 * period, and a back-button broadcast is passed to the host. Pausing unregisters the receiver,
 * cancels the timeout and remembers whether a request was in flight so onResume can repeat it.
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
import android.view.View.OnClickListener;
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
import com.quanenor.terminal.activity.others.ShiftAdapter;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.service.ConnectionCallbacks;
import com.quanenor.terminal.types.ShiftRecord;
import com.quanenor.terminal.util.DateUtils;

import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;
import app.network.message.ItemListResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ShiftListFragment extends Fragment {
	private Spinner periodSpinner;
	private ImageView periodButton;
	protected ListView shiftListView;
	private ArrayAdapter<PeriodItem> periodAdapter;

	private Spinner filterSpinner;
	private ImageView filterButton;
	private ArrayAdapter<FilterItem> filterAdapter;
	private TextView counterView;

	protected ShiftAdapter shiftAdapter;
	protected TextView emptyView;
	protected ImageView progressIcon;
	protected View progressView;

	protected FragmentActivity activity;
	protected ShiftReceiver receiver = new ShiftReceiver();

	/**
	 * Filtered subset shown by shiftAdapter; filterShifts clears and refills this same list
	 * object, so the adapter never needs to be rebuilt.
	 */
	private final ArrayList<ShiftRecord> shifts = new ArrayList<ShiftRecord>();
	private final Handler handler = new Handler();
	/**
	 * True when onPause found the progress view showing, meaning a request was cut off; onResume
	 * clears it and requests again.
	 */
	private boolean requestInterrupted;

	/**
	 * Runs 20 seconds after requestPeriod() posts it, unless a GET_SHIFTS_REPLY_RECEIVED broadcast
	 * or onPause() removes it first. It drops the cached session data, so the list is emptied and the counter
	 * blanked.
	 */
	private final Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			hideProgress();
			TaxiState.instance.setSessionData(null);
			filterShifts(ShiftFilter.All);

			// Falls back to an application-level error when the fragment is detached, since the
			// dialog needs an activity.
			FragmentActivity activity = getActivity();
			if (activity != null) {
				new MessageDialog(activity, getString(R.string.error), getString(R.string.get_shifts_timeout)).show();
			} else {
				MyApplication.getInstance().showErrorRes(R.string.get_shifts_timeout);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Cached here because onCreateView, the click handlers and the receiver all use it; this
		// assumes the fragment is attached by onCreate.
		activity=getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		SharedPreferences prefs = activity.getSharedPreferences("SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE);

		View view = inflater.inflate(R.layout.fragment_shift_list, container, false);

		view.findViewById(R.id.fragment_shift_list_header).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TerminalBroadcaster terminalBroadcaster = new TerminalBroadcaster(getActivity());
				terminalBroadcaster.notifyBackButtonPressed();
			}
		});

		shiftAdapter = new ShiftAdapter(activity, shifts);

		emptyView = (TextView) view.findViewById(R.id.fragment_shift_list_empty);
		progressIcon = (ImageView) view.findViewById(R.id.fragment_shift_list_progress_iv);
		progressView = view.findViewById(R.id.fragment_shift_list_progress);

		shiftListView = (ListView) view.findViewById(R.id.fragment_shift_list_lv);
		shiftListView.setAdapter(shiftAdapter);

		// Enroll to shift
		if (prefs.getString("EnableEnrollToShift", "false").equals("true")) {
			// Installed only when the stored EnableEnrollToShift string equals "true"; otherwise
			// tapping a row does nothing.
			shiftListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Indexing shifts directly matches adapter positions because the adapter was
					// built on this same list.
					final ShiftRecord record = shifts.get(position);
					// A closed record counts as the user's own shift (the My filter uses the same
					// flag), so the tap offers to cancel the assignment; otherwise it offers to
					// assign.
					if (record.closed) {
						MessageDialog dialog = new MessageDialog(activity, getString(R.string.shifts), getString(R.string.sure_to_cancel_assignment));
						dialog.setPositiveButton(R.string.cancel_assignment, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// setShiftAssigned only sends the request and does nothing if the
								// connection is not ready; the list itself is not touched here.
								setShiftAssigned(record.id, false);
							}
						});

						dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Do nothing
							}
						});

						dialog.show();
					} else {
						MessageDialog dialog = new MessageDialog(activity, getString(R.string.shifts), getString(R.string.sure_to_assign));
						dialog.setPositiveButton(R.string.assign, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								setShiftAssigned(record.id, true);
							}
						});

						dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Do nothing
							}
						});

						dialog.show();
					}
				}
			});
		}

		// Period button
		periodButton = (ImageView) view.findViewById(R.id.fragment_shift_list_period_spinner_btn);
		periodButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The image beside the spinner just opens the spinner's dropdown.
				periodSpinner.performClick();
			}
		});

		// Period spinner: current month and the two following ones
		periodSpinner = (Spinner) view.findViewById(R.id.fragment_shift_list_period_spinner);
		String[] months = getResources().getStringArray(R.array.months);
		List<PeriodItem> periodItems = new ArrayList<PeriodItem>();
		// Calendar.MONTH is zero-based; in December (11) the entries become months[11], months[0]
		// and months[1], and their offsets 0, 1 and 2 are what requestShifts receives.
		int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
		periodItems.add(new PeriodItem(0, months[currentMonth]));
		periodItems.add(new PeriodItem(1, months[(currentMonth + 1) % 12]));
		periodItems.add(new PeriodItem(2, months[(currentMonth + 2) % 12]));
		
		periodAdapter = new ArrayAdapter<PeriodItem>(getActivity(), R.layout.text_spinner_item, periodItems);
		periodSpinner.setAdapter(periodAdapter);
		// Android's Spinner also reports its initial selection, so the current month is requested
		// without user action once the view is laid out.
		periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				PeriodItem periodItem = periodAdapter.getItem(position);
				requestPeriod(periodItem.getOffset());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				//do nothing
			}
		});

		// Filter button
		filterButton = (ImageView) view.findViewById(R.id.fragment_shift_list_view_spinner_btn);
		filterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				filterSpinner.performClick();
			}
		});
		
		// Filter spinner
		filterSpinner = (Spinner) view.findViewById(R.id.fragment_shift_list_view_spinner);
		// The order of the adds fixes the spinner positions: 0 All, 1 Free, 2 My, 3 UpToDate, with
		// All selected by default.
		filterAdapter = new ArrayAdapter<FilterItem>(getActivity(), R.layout.text_spinner_item);
		filterAdapter.add(new FilterItem(ShiftFilter.All, getString(R.string.shifts_all)));
		filterAdapter.add(new FilterItem(ShiftFilter.Free, getString(R.string.shifts_free)));
		filterAdapter.add(new FilterItem(ShiftFilter.My, getString(R.string.shifts_my)));
		filterAdapter.add(new FilterItem(ShiftFilter.UpToDate, getString(R.string.shifts_uptodate)));
		filterSpinner.setAdapter(filterAdapter);
		filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				FilterItem filterItem = filterAdapter.getItem(position);
				filterShifts(filterItem.getFilter());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				//do nothing
			}
		});

		// Counter
		counterView = (TextView) view.findViewById(R.id.fragment_shift_list_my_shifts_counter);
		
		// Update views
		filterShifts(((FilterItem)filterSpinner.getSelectedItem()).getFilter());
		// Together with the filterShifts call above, this shows any shifts already held in
		// TaxiState before a new reply arrives.
		updateEmptyState();

		return view;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		activity.unregisterReceiver(receiver);
		receiver = null;
		// A visible progress view at this point means the reply never came, so the request is
		// repeated on resume.
		requestInterrupted = progressView.getVisibility() == View.VISIBLE;
		handler.removeCallbacks(timeoutTask);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		receiver = new ShiftReceiver();
		// One receiver is registered three times, once per action; the single unregisterReceiver
		// call in onPause removes all three registrations.
		ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.GET_SHIFTS_REPLY_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.SHIFTS_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.BACK_BUTTON_PRESSED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		// Repeats the cut-off request for whichever period is selected now.
		if (requestInterrupted) {
			requestInterrupted = false;
			requestPeriod(((PeriodItem)periodSpinner.getSelectedItem()).getOffset());
		}
	}

	protected void updateEmptyState() {
		if (shiftAdapter.getCount() > 0) {
			shiftListView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		} else {
			shiftListView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	private void hideProgress() {
		progressView.setVisibility(View.GONE);
		updateEmptyState();

		progressIcon.clearAnimation();
	}
	
	/**
	 * Rebuilds shifts from TaxiState session data. Free keeps records whose stopCount is below
	 * rideCount (for example, 2 of 3), My keeps closed records, and UpToDate keeps records
	 * starting today or later in server time. With no session data the list ends up empty.
	 */
	private void filterShifts(ShiftFilter filter) {
		shifts.clear();
		
		ItemListResponse response = TaxiState.instance.getSessionData();
		if (response != null) {
			for (ShiftRecord sr : response.items) {
				switch (filter) {
					case All:
						shifts.add(sr);
						break;
					case Free:
						if (sr.stopCount < sr.rideCount)
							shifts.add(sr);
						break;
					case My:
						if (sr.closed)
							shifts.add(sr);
						break;
					case UpToDate:
						// Both sides are reduced to the start of their day, so a shift that
						// started earlier today still counts as up to date.
						if (DateUtils.startOfDay(sr.startTime).getTime() >= DateUtils.startOfDay(DateUtils.currentServerTime()).getTime())
							shifts.add(sr);
						break;
				}
			}
		}
		// Visibility is not changed here; callers use updateEmptyState or hideProgress to switch
		// between the list and the empty text.
		shiftAdapter.notifyDataSetChanged();

		// Missing data blanks the counter. Otherwise it shows index and total, and a non-zero
		// pageNumber selects the longer format that also includes that number.
		if (response == null)
			counterView.setText("");
		else if (response.pageNumber == 0)
			counterView.setText(String.format(getString(R.string.my_shifts_counter), response.index, response.total));
		else
			counterView.setText(String.format(getString(R.string.my_shifts_counter_extra), response.index, response.total, response.pageNumber));
	}

	private void setShiftAssigned(long shiftId, boolean assigned) {
		// Does nothing when the host lacks the callbacks or its connection is not ready yet.
		if (activity instanceof TerminalCallbacks) {
			ConnectionCallbacks binder = ((TerminalCallbacks)activity).getConnectionCallbacks();
			if (binder != null) {
				binder.assignToShift(shiftId, assigned);
			}
		}
	}

	private void requestPeriod(int period) {
		if (activity instanceof TerminalCallbacks) {
			ConnectionCallbacks binder = ((TerminalCallbacks)activity).getConnectionCallbacks();
			if (binder != null) {
				showProgress();
				// Progress shows only when a request actually goes out. Each call posts another
				// timeout, and removeCallbacks on reply or pause drops every pending post of
				// timeoutTask.
				binder.requestShifts(period);
				
				// Setup a timer to time out this task
				handler.postDelayed(timeoutTask, 20000L);
			}
		}
	}

	private void showProgress() {
		progressView.setVisibility(View.VISIBLE);
		shiftListView.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);

		progressIcon.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.progress_rotation));
	}

	/**
	 * Drives the switch in filterShifts; the spinner's order is set by the adds in onCreateView,
	 * not by this declaration order.
	 */
	enum ShiftFilter { All, My, Free, UpToDate };
	
	/**
	 * Spinner entry whose toString supplies the shown month name and whose offset is the month
	 * distance passed to requestShifts.
	 */
	private static class PeriodItem {
		private final int offset;
		private final String label;

		public PeriodItem(int offset, String label) {
			this.offset = offset;
			this.label = label;
		}

		public int getOffset() {
			return offset;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Spinner entry whose toString supplies the shown label and whose filter is handed to
	 * filterShifts.
	 */
	private static class FilterItem {
		private final ShiftFilter filter;
		private final String label;

		public FilterItem(ShiftFilter filter, String label) {
			this.filter = filter;
			this.label = label;
		}

		public ShiftFilter getFilter() {
			return filter;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	private class ShiftReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String logMessage = "onReceive " + action;
			// Ignore broadcasts arriving after the fragment was paused
			if (receiver==null)
				return;
			if (action.equals("com.quanenor.terminal.GET_SHIFTS_REPLY_RECEIVED")) {
				// Re-filters TaxiState's session data using the current filter choice rather than
				// resetting to All.
				filterShifts(((FilterItem)filterSpinner.getSelectedItem()).getFilter());
				
				updateEmptyState();
				hideProgress();
				
				// Cancels the 20-second timeout so it cannot clear the session data that was just
				// shown.
				handler.removeCallbacks(timeoutTask);
			} else if (action.equals("com.quanenor.terminal.SHIFTS_CHANGED")) {
				// Asks the server again for the selected period, which shows progress and arms a
				// new timeout.
				PeriodItem periodItem = (PeriodItem)periodSpinner.getSelectedItem();
				requestPeriod(periodItem.getOffset());
			} else if (action.equals("com.quanenor.terminal.BACK_BUTTON_PRESSED")) {
				((TerminalCallbacks)activity).onBackButtonPressed();
			}
		}

	}
}
