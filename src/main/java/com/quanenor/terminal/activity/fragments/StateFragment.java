/*
 * Builds the main status panel: the state name and colour, the area and stand labels, the queue
 * position, a clock, a countdown timer, the time since arrival and a set of warnings. Targeted
 * redraws come from a StateReceiver listening to app broadcasts while resumed, and a
 * java.util.Timer ticks once a second on its own thread and hands each tick to the UI thread to
 * redraw the time-based fields and re-read area, stand and queue data. onResume registers the
 * receiver, draws everything from TaxiState.instance and starts the timer; onPause unregisters and
 * cancels. Most values come from the TaxiState singleton rather than being kept in the fragment.
 */
package com.quanenor.terminal.activity.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.dialogs.ChangeStateDialog;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.ConnectivityChecks;
import com.quanenor.terminal.util.DateUtils;
import com.quanenor.terminal.util.TerminalSettings;
import com.quanenor.terminal.util.display.AreaLabels;

import app.session.StateResources;
import app.session.TaxiState;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormatterBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class StateFragment extends Fragment {
	/**
	 * Assigned in onActivityCreated; updateStandName checks it for null, while the other users
	 * rely on onActivityCreated running before onResume.
	 */
	private FragmentActivity activity;
		
	private View rootView;
	private TextView nameView;
	private TextView timeView;
	private TextView areaIdView;
	private TextView standNameView;
	private TextView queuePositionView;
	private TextView clockView;
	private TextView timerView;
	private View warningsView;
	private View secondBlockView;
	private View firstBlockRightView;
	private View stateView;
	private View areaIvView;
	private View areaByGpsIvView;
	/**
	 * Non-null only between onResume and onPause; onReceive checks it to drop late broadcasts.
	 */
	private StateReceiver receiver = null;

	/**
	 * Created in startRefreshTimer and cancelled and cleared in stopRefreshTimer, so only one
	 * timer runs per resume.
	 */
	private Timer refreshTimer;

	/**
	 * Chosen once in onActivityCreated and used by updateClock to pick the time pattern.
	 */
	private boolean showSeconds = true;

	/**
	 * Non-null only while the timer text is blinking; updateTimer uses it to start the animation
	 * just once and to know when to stop it.
	 */
	private Animation blinkAnimation = null;

	private class StateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String Message = "onReceive " + intent.getAction();
			
			if (receiver == null) return;
			
			if (intent.getAction().equals("com.quanenor.terminal.TERMINAL_STATE_CHANGED")) {
				// A state change can affect every part of the panel, so state, area, GPS icon and
				// stand name are all redrawn from TaxiState.
				StateFragment.this.updateState(intent.getExtras().getInt("state"));
				StateFragment.this.updateArea(TaxiState.instance.getColorFree(), TaxiState.instance.getColorWaiting(), TaxiState.instance.getColorBusy());
				StateFragment.this.updateAreaByGpsIcon();
				StateFragment.this.updateStandName(TaxiState.instance.getColorDefault(), TaxiState.instance.getColorFree());
			}
			if (intent.getAction().equals("com.quanenor.terminal.AREA_ID_CHANGED")) {
				// The extras areaID, destinationAreaID and areaIDByGps fill updateArea's color,
				// colorWaiting and colorBusy in that order, and areaID also becomes the stand-name
				// lookup key.
				StateFragment.this.updateArea(intent.getExtras().getInt("areaID"), intent.getExtras().getInt("destinationAreaID"), intent.getExtras().getInt("areaIDByGps"));
				StateFragment.this.updateAreaByGpsIcon();
				StateFragment.this.updateStandName(TaxiState.instance.getColorDefault(), intent.getExtras().getInt("areaID"));
			}		
			if (intent.getAction().equals("com.quanenor.terminal.STAND_ID_CHANGED")) {
				StateFragment.this.updateArea(TaxiState.instance.getColorFree(), 
						TaxiState.instance.getColorWaiting(),
						TaxiState.instance.getColorBusy());
				StateFragment.this.updateAreaByGpsIcon();
				StateFragment.this.updateStandName(intent.getExtras().getInt("standID"), TaxiState.instance.getColorFree());
			}	
			if (intent.getAction().equals("com.quanenor.terminal.POSITION_IN_QUEUE_CHANGED")) {
				// Only the two area-queue values come from the intent; the stand-queue value is
				// read from TaxiState, and the stand-queue broadcast below does the reverse.
				StateFragment.this.updateQueuePosition(intent.getExtras().getInt("positionInQueue"), intent.getExtras().getInt("positionInQueueByInAreaDateTime"), TaxiState.instance.getCodeNew());
			}
			if (intent.getAction().equals("com.quanenor.terminal.POSITION_IN_STAND_QUEUE_CHANGED")) {
				StateFragment.this.updateQueuePosition(TaxiState.instance.getCodeAccepted(), TaxiState.instance.getCodeCancelled(), intent.getExtras().getInt("positionInStandQueue"));
			}
			if (intent.getAction().equals("com.quanenor.terminal.CONNECTION_SETTINGS_SET")) {
				StateFragment.this.updateConnectionWarning();
			}
		}
	};

	/**
	 * Shows how long ago the arrival time was, using server time; a null arrival time, or a gap of
	 * one second or less, clears the text.
	 */
	private void updateTimeRemaining() {
		try {
			Date arrivalTime = TaxiState.instance.getArrivalTime();
			if (arrivalTime == null) {
				timeView.setText("");
				return;
			}

			long millis = DateUtils.currentServerTime().getTime() - arrivalTime.getTime();
			if (millis <= 1000) {
				timeView.setText("");
				return;
			}

			Period period = new Period(millis);
			PeriodFormatterBuilder periodBuilder = new PeriodFormatterBuilder();

			// With at least a minute, days, hours and minutes are printed with zero fields left
			// out and no seconds; otherwise seconds alone. E.g. 3,725,000 ms is 1 h 2 min 5 s and
			// prints as 1 with the singular hour suffix, then 2 with the plural minute suffix.
			if ((period.getHours() > 0) || (period.getMinutes() > 0)) {
				periodBuilder.printZeroNever();
				periodBuilder.appendDays();
				periodBuilder.appendSuffix(getString(R.string.dayAppendix), getString(R.string.daysAppendix));
				periodBuilder.appendSeparator(" ");
				periodBuilder.appendHours();
				periodBuilder.appendSuffix(getString(R.string.hourAppendix), getString(R.string.hoursAppendix));
				periodBuilder.appendSeparator(" ");
				periodBuilder.appendMinutes();
				periodBuilder.appendSuffix(getString(R.string.minAppendix), getString(R.string.minsAppendix));
			}
			else {
				periodBuilder.appendSeconds();
				periodBuilder.appendSuffix(getString(R.string.secAppendix), getString(R.string.secsAppendix));
			}

			// The period is normalized before printing so that long spans carry over into larger
			// units.
			String periodText = periodBuilder.toFormatter().print(period.normalizedStandard());
			timeView.setText(String.format(getString(R.string.state_fragment_status_from), periodText));
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Queue positions arrive zero-based and are shown one-based; with the area queue switched off
	 * the view shows just a dash.
	 */
	private void updateQueuePosition(int positionInQueueByCallAccepted, int positionInQueueByInAreaDateTime, int positionInQueueWithCurrentLocation) {
		String positionInAreaAndAtStandString = "-";
		if (AppPreferences.isEnableAreaQueue()) {
			String positionInAreaQueue;
			String positionInStandQueue;

			//check if area queue should be displayed (998 means no position)
			if (TaxiState.instance.getTaxiStatus() == 1 || positionInQueueByCallAccepted == 998 ||
					positionInQueueByInAreaDateTime == 998) {
				//area queue should not be displayed -> set default dash
				positionInAreaQueue = "-";
			}
			else {
				//area queue should be displayed -> set real area queue position
				positionInAreaQueue = Integer.toString(positionInQueueByCallAccepted + 1);
				// When the two area positions differ the second is added in brackets, e.g. 0 and 2
				// give "1 (3)"; with the stand queue shown and a stand value of 4 the text becomes
				// "1 (3) / 5".
				if (positionInQueueByCallAccepted != positionInQueueByInAreaDateTime) {
					positionInAreaQueue += (" (" + Integer.toString(positionInQueueByInAreaDateTime + 1) + ")");
				}
			}

			//check if stand queue should be displayed
			if (TerminalSettings.isStandNameAndQueueShown()) {
				// The stand position is replaced by a dash in status 1, when the value is 998, or
				// when TaxiState's getColorDefault() is 65535.
				if (TaxiState.instance.getTaxiStatus() == 1 ||
						positionInQueueWithCurrentLocation == 998 ||
						TaxiState.instance.getColorDefault() == 65535) {
					//stand queue should not be displayed -> set default dash
					positionInStandQueue = "-";
				}
				else {
					//stand queue should be displayed -> set real stand queue position
					positionInStandQueue = Integer.toString(positionInQueueWithCurrentLocation + 1);
				}

				positionInAreaAndAtStandString = positionInAreaQueue + " / " + positionInStandQueue;
			}
			else {
				positionInAreaAndAtStandString = positionInAreaQueue;
			}
		}
		queuePositionView.setText(positionInAreaAndAtStandString);
	}

	/**
	 * Callers pass TaxiState's getColorDefault() or an intent's standID as standID, and
	 * getColorFree() or an intent's areaID as areaID; the area-names setting decides which one is
	 * looked up, and an unknown name falls back to a generic text.
	 */
	private void updateStandName(int standID, int areaID) {
		// Returns early while onActivityCreated has not yet set the activity, since the fallback
		// text needs it.
		if (this.activity == null) {
			return;
		}

		String namePrefix = "";
		String name;
		if (TerminalSettings.isAreaNamesShown()) {
			name = AppPreferences.getAreaName(areaID);
			if (name == null) {
				name = this.activity.getString(R.string.stand_unknown);
			}
		}
		else {
			name = AppPreferences.getStandName(standID);
			if (name == null) {
				name = this.activity.getString(R.string.stand_unknown);
			}
		}
		standNameView.setText(namePrefix + name);
	}

	private void updateState(int state) {
		nameView.setText(StateResources.getStateName(state, this.activity));
		int resource = StateResources.getStateSelector(state);
		// The background changes only for a non-zero state with a known selector, so otherwise the
		// previous colour stays.
		if ((resource != 0) && (state != 0)) {
			stateView.setBackgroundResource(resource);
		}

		// In state 0 or while tracking, every info block is hidden and only the warnings view is
		// shown; any other state reverses this.
		if ((state == 0) || TaxiState.instance.isTracking()) {
			areaIdView.setVisibility(View.GONE);
			clockView.setVisibility(View.GONE);
			queuePositionView.setVisibility(View.GONE);
			standNameView.setVisibility(View.GONE);
			timeView.setVisibility(View.GONE);
			firstBlockRightView.setVisibility(View.GONE);
			secondBlockView.setVisibility(View.GONE);
			timerView.setVisibility(View.GONE);

			warningsView.setVisibility(View.VISIBLE);
		}
		else {
			areaIdView.setVisibility(View.VISIBLE);
			clockView.setVisibility(View.VISIBLE);
			queuePositionView.setVisibility(View.VISIBLE);
			standNameView.setVisibility(View.VISIBLE);
			timeView.setVisibility(View.VISIBLE);
			firstBlockRightView.setVisibility(View.VISIBLE);
			secondBlockView.setVisibility(View.VISIBLE);
			timerView.setVisibility(View.VISIBLE);

			warningsView.setVisibility(View.GONE);
		}
	}

	/**
	 * Counts down to dateTo, or to dateFrom when dateTo is null, and shows the timer only in
	 * statuses 4 and 3; with no date, or in any other status, the timer is hidden and reset.
	 */
	private void updateTimer() {
		int taxiStatus = TaxiState.instance.getTaxiStatus();
		Date dateFrom = TaxiState.instance.getDateFrom();
		Date dateTo = TaxiState.instance.getDateTo();
		if (dateFrom == null) dateFrom = null;
		if (dateTo == null) dateTo = dateFrom;
		if (dateTo == null) {
			timerView.setText("");
			timerView.setBackgroundResource(R.drawable.background_e_selector);
			timerView.setVisibility(View.GONE);
			blinkAnimation = null;
			timerView.clearAnimation();
			return;
		}
		// Integer division truncates toward zero, so 0.9 seconds past the deadline still gives 0
		// and is not yet treated as overdue.
		long secs = (dateTo.getTime() - DateUtils.currentServerTime().getTime()) / 1000;
		if ((taxiStatus != 4) && (taxiStatus != 3)) {
			timerView.setText("");
			timerView.setBackgroundResource(R.drawable.background_e_selector);
			timerView.setVisibility(View.GONE);
			blinkAnimation = null;
			timerView.clearAnimation();
			return;
		}
		timerView.setVisibility(View.VISIBLE);
		// Once the deadline has passed the text starts to blink between 20 and 100 percent opacity
		// every 500 ms on the busy background; the null check keeps later ticks from restarting
		// the animation.
		if (secs < 0) {
			if (blinkAnimation == null) {
				blinkAnimation = new AlphaAnimation(0.2f, 1.0f);
				blinkAnimation.setDuration(500);
				blinkAnimation.setStartOffset(20);
				blinkAnimation.setRepeatMode(Animation.REVERSE);
				blinkAnimation.setRepeatCount(Animation.INFINITE);
				timerView.startAnimation(blinkAnimation);
				timerView.setBackgroundResource(R.drawable.background_busy_selector);
			}
		}
		else {
			// Back at or before the deadline, any blinking stops and the normal background
			// returns.
			blinkAnimation = null;
			timerView.clearAnimation();
			timerView.setBackgroundResource(R.drawable.background_e_selector);
		}
		timerView.setText(DateUtils.formatMinutesSeconds(secs));
	}

	private void updateConnectionWarning() {
		// Shown only when no connection is configured and the login-dialog flag is not set.
		boolean showWarning = (!ConnectivityChecks.isConnectionConfigured(activity) && !AppPreferences.isShowLoginDialog());
		if (showWarning) {
			rootView.findViewById(R.id.fragment_state_text_view_connection_info_warning).setVisibility(View.VISIBLE);
		}
		else {
			rootView.findViewById(R.id.fragment_state_text_view_connection_info_warning).setVisibility(View.GONE);
		}
	}

	/**
	 * This and the next three warnings are each drawn once in onResume; the timer tick does not
	 * redraw them.
	 */
	private void updateDataConnectionWarning() {
		boolean showWarning = (!ConnectivityChecks.isNetworkAvailable(activity));
		if (showWarning) {
			rootView.findViewById(R.id.fragment_state_text_view_data_connection_warning).setVisibility(View.VISIBLE);
		}
		else {
			rootView.findViewById(R.id.fragment_state_text_view_data_connection_warning).setVisibility(View.GONE);
		}
	}

	private void updateGpsWarning() {
		boolean showWarning = (!ConnectivityChecks.isGpsEnabled(activity));
		if (showWarning) {
			rootView.findViewById(R.id.fragment_state_text_view_gps_warning).setVisibility(View.VISIBLE);
		}
		else {
			rootView.findViewById(R.id.fragment_state_text_view_gps_warning).setVisibility(View.GONE);
		}
	}

	private void updateFakeLocationWarning() {
		boolean showWarning = !ConnectivityChecks.isMockLocationDisabled(activity);
		if (showWarning) {
			rootView.findViewById(R.id.fragment_state_text_view_gps_fake_location_warning).setVisibility(View.VISIBLE);
		}
		else {
			rootView.findViewById(R.id.fragment_state_text_view_gps_fake_location_warning).setVisibility(View.GONE);
		}
	}

	private void updateFakeLocationAppWarning() {
		MyApplication myApplication = MyApplication.getInstance();
		// findFakeGpsApp returns a package name to show, or null to hide the warning.
		String packageName = myApplication.findFakeGpsApp();
		TextView textView = rootView.findViewById(R.id.fragment_state_text_view_gps_fake_location_app_warning);
		if (packageName != null) {
			textView.setText(getString(R.string.gps_fake_location_app) + ":\n" + packageName);
			textView.setVisibility(View.VISIBLE);
		} else {
			textView.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs on a background thread, first after one second and then every second; each tick is sent
	 * to the UI thread because the views may only be changed there.
	 */
	private void startRefreshTimer() {
		refreshTimer = new Timer();
		refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						StateFragment.this.updateTimeRemaining();
						StateFragment.this.updateClock();
						StateFragment.this.updateTimer();
						StateFragment.this.updateArea(TaxiState.instance.getColorFree(), TaxiState.instance.getColorWaiting(), TaxiState.instance.getColorBusy());
						StateFragment.this.updateStandName(TaxiState.instance.getColorDefault(), TaxiState.instance.getColorFree());
						StateFragment.this.updateQueuePosition(TaxiState.instance.getCodeAccepted(), TaxiState.instance.getCodeCancelled(), TaxiState.instance.getCodeNew());
					}
				});
			}
		}, 1000L, 1000L);
	}

	private void stopRefreshTimer() {
		if (refreshTimer != null) {
			// A cancelled Timer cannot be reused, so the field is cleared and startRefreshTimer
			// makes a new one.
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	/**
	 * Builds the area label from the area values; TaxiState's getColorFree, getColorWaiting and
	 * getColorBusy fill color, colorWaiting and colorBusy.
	 */
	private void updateArea(int color, int colorWaiting, int colorBusy) {
		String label;

		// 255 means that no area id is set
		if (!TerminalSettings.isAreaNamesShown() && TerminalSettings.isAreaNamesUsed()
				&& colorWaiting == 255) {
			// With area names used but not shown and no waiting area, the label comes from
			// AreaLabels.label; otherwise names are used and a waiting area is put first, as
			// "waiting (current)".
			label = AreaLabels.label(color);
		} else {
			String color_string = AreaLabels.nameOf(color);
			if (colorWaiting != 255) {
				String colorWaiting_string = AreaLabels.nameOf(colorWaiting);
				label = colorWaiting_string + " (" + color_string + ")";
			} else label = color_string;
		}

		// With manual area login and no current area, the label is replaced by the colorBusy
		// area's name and the by-GPS icon is shown.
		if (TerminalSettings.isManualAreaLoginEnabled() && color == 255) {
			label = AreaLabels.nameOf(colorBusy);
			areaByGpsIvView.setVisibility(View.VISIBLE);
		}
		else {
			areaByGpsIvView.setVisibility(View.GONE);
		}

		areaIdView.setText(label);
	}

	private void updateAreaByGpsIcon() {
		// The area icon's visibility follows only TerminalSettings.hasTerminalStatusCode(), not
		// the area values.
		if (TerminalSettings.hasTerminalStatusCode()) {
			areaIvView.setVisibility(View.VISIBLE);

		} else {
			areaIvView.setVisibility(View.GONE);
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void updateClock() {
		SimpleDateFormat sdf;
		if (showSeconds) {
			sdf = new SimpleDateFormat("HH:mm:ss");
		}
		else {
			sdf = new SimpleDateFormat("HH:mm");
		}
		// The clock shows server time rather than the device clock, as the other time fields do.
		String clock = sdf.format(DateUtils.currentServerTime());
		clockView.setText(clock);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.activity = getActivity();

		// When the device_screen_size_normal dimension, truncated to an int, equals 1, the clock
		// drops its seconds.
		int x = (int)(this.activity.getResources().getDimension(R.dimen.device_screen_size_normal));
		if (x == 1)
			showSeconds = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_state, container, false);
		
		//first block layout fields initialization
		nameView = rootView.findViewById(R.id.fragment_state_text_view_name);
		timeView = rootView.findViewById(R.id.fragment_state_text_view_time);
		areaIdView = rootView.findViewById(R.id.fragment_state_text_view_area_id);
		areaIvView = rootView.findViewById(R.id.fragment_state_text_view_area_iv);
		areaByGpsIvView = rootView.findViewById(R.id.fragment_state_text_view_area_by_gps_iv);

		//second block layout fields initialization
		standNameView = rootView.findViewById(R.id.fragment_state_text_view_stand_name);
		queuePositionView = rootView.findViewById(R.id.fragment_state_text_view_position_in_queue);
		clockView = rootView.findViewById(R.id.fragment_state_text_view_clock);
		timerView = rootView.findViewById(R.id.fragment_state_text_view_timer);
		warningsView = rootView.findViewById(R.id.fragment_state_warnings);

		firstBlockRightView = rootView.findViewById(R.id.fragment_state_first_block_right);
		// With manual area login the area picker opens unless the status is 1; otherwise only
		// statuses 4 and 3 with the destination button turned on open the destination picker, and
		// every other case shows an "option unavailable" message.
		firstBlockRightView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (TerminalSettings.isManualAreaLoginEnabled()) {
					if (TaxiState.instance.getTaxiStatus() != 1) {
						((TerminalCallbacks)activity).selectArea();
					} else {
						MyApplication instance = MyApplication.getInstance();
						instance.showInfo(activity.getString(R.string.option_unavalaible));
					}
				} else {
					int tst = TaxiState.instance.getTaxiStatus();
					if ((tst == 4 || tst == 3)
							&& TerminalSettings.isDestinationAreaIdButtonVisible()) {
						((TerminalCallbacks) activity).selectDestinationArea();
					} else {
						MyApplication instance = MyApplication.getInstance();
						instance.showInfo(activity.getString(R.string.option_unavalaible));
					}
				}
			}
		});
		
		secondBlockView = rootView.findViewById(R.id.fragment_state_second_block);

		//layout of state color initialization
		stateView = rootView.findViewById(R.id.fragment_state_state);
		// In any status except 0 a tap opens a cancelable dialog for changing state.
		stateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TaxiState.instance.getTaxiStatus() != 0) {
					Dialog changeStateDialog = new ChangeStateDialog(StateFragment.this.getActivity());
					changeStateDialog.setCancelable(true);
					changeStateDialog.show();
				}
			}
		});

		// The timer can be visible while dateTo is null, because updateTimer then counts down to
		// dateFrom; in that case a tap opens the active order instead of the timer editor.
		timerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(timerView.getVisibility() != View.VISIBLE)
					return;
				Date dateTo = TaxiState.instance.getDateTo();
				if(dateTo != null) {
					((TerminalCallbacks) activity).editTimer();
				}
				else {
					((TerminalCallbacks) activity).showOrder(TaxiState.instance.getActiveOrder().orderId);
				}
			}
		});

		return rootView;
	}
	
	@Override
	public void onDestroy() {		
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	
		// One unregister removes the receiver from all six filters; clearing the field makes any
		// late onReceive return early.
		activity.unregisterReceiver(receiver);
		receiver = null;

		this.stopRefreshTimer();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// A new receiver is made each resume so the null check in onReceive matches only the one
		// now registered.
		receiver = new StateReceiver();
		ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.TERMINAL_STATE_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.AREA_ID_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.STAND_ID_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.POSITION_IN_QUEUE_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.POSITION_IN_STAND_QUEUE_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.CONNECTION_SETTINGS_SET"), ContextCompat.RECEIVER_NOT_EXPORTED);

		// updateState runs first because it sets the visibility of the blocks that the following
		// updates fill in.
		this.updateState(TaxiState.instance.getTaxiStatus());
		this.updateArea(TaxiState.instance.getColorFree(), TaxiState.instance.getColorWaiting(), TaxiState.instance.getColorBusy());
		this.updateAreaByGpsIcon();
		this.updateQueuePosition(TaxiState.instance.getCodeAccepted(), TaxiState.instance.getCodeCancelled(), TaxiState.instance.getCodeNew());
		this.updateStandName(TaxiState.instance.getColorDefault(), TaxiState.instance.getColorFree());
		this.updateTimeRemaining();

		// Started before the first clock and timer draws, but its first tick comes a second later,
		// so these are drawn here right away.
		this.startRefreshTimer();
		this.updateClock();
		this.updateTimer();
		this.updateDataConnectionWarning();
		this.updateGpsWarning();
		this.updateFakeLocationWarning();
		this.updateFakeLocationAppWarning();

		this.updateConnectionWarning();
	}
}
