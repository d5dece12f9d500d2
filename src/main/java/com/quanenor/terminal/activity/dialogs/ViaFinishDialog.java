/*
 * Runs a full-screen, step-by-step form that finishes a via. It collects a distance, an arrival
 * date and wait minutes, and reports them through ViaFinishListener.onFinished, or reports
 * onCancel. onCreate shows a progress spinner and then loadInitialValues prefills the fields from
 * the ViaType and the TaxiState timer. When no distance is preset, a background RouteDistanceTask
 * measures the recorded track before the first step appears. Preferences can skip the distance and
 * arrival steps, and applyState decides which step container and which of Next or Save is visible.
 * A broadcast receiver, registered in onCreate and unregistered in onStop, dismisses the dialog
 * when the order data changes.
 */
package com.quanenor.terminal.activity.dialogs;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.others.NumericKeyboard;
import com.quanenor.terminal.activity.others.datetimepicker.DateTimePicker;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.service.TrackRecorder;
import com.quanenor.terminal.service.ViaWaitTimer;
import com.quanenor.terminal.types.GeoPoint;
import com.quanenor.terminal.types.ViaType;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.DateUtils;
import com.quanenor.terminal.util.route.RouteTracer;
import app.session.TaxiState;

import java.util.ArrayList;
import java.util.Date;

public class ViaFinishDialog extends Dialog {

	/**
	 * Steps in the order shown: distance, then arrival date, then wait time, which ends with Save.
	 */
	private static final int STATE_DISTANCE = 1;
	private static final int STATE_ARRIVED = 2;
	private static final int STATE_WAIT_TIME = 3;
	
	private ViaType via = null;
	
	/**
	 * A distance of -1, a null date and -1 minutes mean "not yet entered"; each step's handler
	 * resets its value to this sentinel when parsing fails.
	 */
	private double distance = -1;
	private Date arrivedDate = null;
	private int waitMinutes = -1;
	
	/**
	 * Replaced in onCreate by the R.string.comma resource; it limits decimals while typing.
	 */
	private String decimalSeparator = ".";
	private String distanceInput = "";
	private String waitTimeInput = "";

	/**
	 * Set when the distance is measured from the track rather than preset; Save then moves the
	 * TaxiState reference point forward.
	 */
	private boolean calculatingDistance = false;
	
	private TextView distanceText;
	private TextView distanceDisabledText;
	private DateTimePicker arrivedPicker;
	private TextView waitTimeText;
	private NumericKeyboard distanceKeyboard;
	private NumericKeyboard waitTimeKeyboard;
	private Button cancelButton;
	private Button nextButton;
	private Button saveButton;
	
	protected ImageView progressImage;
	
	private ViaFinishListener listener;
	
	private int state = STATE_DISTANCE;
	private View initContainer;
	private View distanceContainer;
	private View arrivedContainer;
	private View waitTimeContainer;
	
	private FragmentActivity activity = null;
	private OrderDataReceiver orderReceiver = null;
	
	public interface ViaFinishListener {
		void onFinished(double distance, Date arrived, int waitMinutes);
		void onCancel();
	}
	
	public ViaFinishDialog(FragmentActivity activity, ViaType via, ViaFinishListener listener) {
		super(activity);
		this.activity = activity;
		this.orderReceiver = new OrderDataReceiver();
		this.listener = listener;
		this.via = via;
	}
	
	/**
	 * Validates the current step and advances. Distance text is parsed after commas are turned
	 * into dots, so "12,5" gives 12.5. Empty or unparsable input becomes -1 and shows an error.
	 * The arrival step is skipped when its preference disables it.
	 */
	private void onNextClicked(View v) {
		if (state == STATE_DISTANCE) {
			try {
				distance = Double.parseDouble(distanceInput.replace(",", "."));
			} catch (Exception e) {
				distance = -1;
			}
			
			if (distance >= 0.0) {
				if (AppPreferences.isDisableViaFinishDialogArrivedDateStep()) {
					showState(STATE_WAIT_TIME);
				} else {
					showState(STATE_ARRIVED);
				}
			} else {
				MyApplication.getInstance().showErrorRes(R.string.dialog_via_finish_incorrect_distance_toast);
			}
		} else if (state == STATE_ARRIVED) {
			try {
				arrivedDate = arrivedPicker.getDate();
			} catch (Exception e) {
				arrivedDate = null;
			}
			
			if (arrivedDate != null) {
				showState(STATE_WAIT_TIME);
			} else {
				MyApplication.getInstance().showErrorRes(R.string.dialog_via_finish_incorrect_arrived_date_toast);
			}
		}
	}
	
	/**
	 * Parses the wait minutes. An empty field, or ten digits beyond int range such as 9999999999,
	 * throws and counts as -1, which shows an error and keeps the dialog open.
	 */
	private void onSaveClicked(View v) {

		try {
			waitMinutes = Integer.parseInt(waitTimeInput);
		} catch (Exception e) {
			waitMinutes = -1;
		}

		if (waitMinutes >= 0) {
			if (listener != null) {
				// When the distance was measured, the current sum distance and location are fed
				// back to TaxiState and its last update is set to now. loadInitialValues uses that
				// last update as the start of the track window, so the next measurement starts
				// from this point.
				if (calculatingDistance) {
					TaxiState taxiState = TaxiState.instance;
					taxiState.onDistanceChanged(taxiState.getSumDistance());
					taxiState.setLastUpdate(new Date());
					taxiState.onLocationChanged(taxiState.getLocation());
				}
				listener.onFinished(distance, arrivedDate, waitMinutes);
			}
			// Dismisses even without a listener once the minutes are valid.
			dismiss();
		} else {
			MyApplication.getInstance().showErrorRes(R.string.dialog_via_finish_incorrect_wait_time_toast);
		}
	}

	/**
	 * Handles system cancellation, such as the back key, the same way as the Cancel button.
	 */
	private void onDialogCancelled(DialogInterface dlg) {
		if (listener != null) {
			listener.onCancel();
		}
		dismiss();
	}
	
	/**
	 * Accepts a positive distance, or zero only when one of the distance step preferences is
	 * disabled; anything else leaves the distance and the field unchanged. The value is rounded to
	 * two decimals and shown with a comma, so 3.456 becomes 3.46 and "3,46".
	 */
	private void setDistance(double aDistance) {
        if (aDistance > 0 || aDistance == 0 && AppPreferences.isDisableViaFinishDialogDistanceStep()
                || aDistance == 0 && AppPreferences.isDisableViaFinishDialogEditDistanceStep()) {
            distance = Math.round(aDistance * 100d) / 100d;
            distanceInput = Double.toString(distance).replace(".", ",");
            distanceText.setText(distanceInput + " " + getContext().getString(R.string.distance_unit));
        }
	}

	private void setWaitMinutes(int aWaitMinutes) {
		waitMinutes = aWaitMinutes;
		waitTimeInput = Integer.toString(aWaitMinutes);
		waitTimeText.setText(aWaitMinutes + " " + getContext().getString(R.string.minutes_unit));
	}
	
	private void showState(int aState) {
		applyState(aState, false);
	}
	
	/**
	 * Records the step, then does one of two things. With showInitProgress it shows only the
	 * spinner and hides every step and both Next and Save. Otherwise it stops the spinner and
	 * shows the single container for the step. Any state other than distance or arrival shows the
	 * wait step with Save.
	 */
	private void applyState(int aState, boolean showInitProgress) {
		state = aState;
		
		if (!showInitProgress) {
			initContainer.setVisibility(View.GONE);
			progressImage.clearAnimation();
		}
		
		if (showInitProgress) {
			initContainer.setVisibility(View.VISIBLE);
			progressImage.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.progress_rotation));

			distanceContainer.setVisibility(View.GONE);
			arrivedContainer.setVisibility(View.GONE);
			waitTimeContainer.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
			saveButton.setVisibility(View.GONE);
		} else if (state == STATE_DISTANCE) {
			distanceContainer.setVisibility(View.VISIBLE);
			arrivedContainer.setVisibility(View.GONE);
			waitTimeContainer.setVisibility(View.GONE);
			nextButton.setVisibility(View.VISIBLE);
			saveButton.setVisibility(View.GONE);
		} else if (state == STATE_ARRIVED) {
			distanceContainer.setVisibility(View.GONE);
			arrivedContainer.setVisibility(View.VISIBLE);
			waitTimeContainer.setVisibility(View.GONE);
			nextButton.setVisibility(View.VISIBLE);
			saveButton.setVisibility(View.GONE);
		} else {
			distanceContainer.setVisibility(View.GONE);
			arrivedContainer.setVisibility(View.GONE);
			waitTimeContainer.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.GONE);
			saveButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Adds at most one separator to the distance text.
	 */
	private void appendDecimalSeparator() {
		if (distanceInput.contains(decimalSeparator)) {
			return;
		}
		distanceInput = distanceInput + decimalSeparator;
		distanceText.setText(distanceInput + " " + getContext().getString(R.string.distance_unit));
	}
	
	/**
	 * Limits the distance text to 10 characters and two decimals. For example, with 1, 2,
	 * separator, 3 the separator is at index 2 and the length is 4; 2 is not below 2, so the digit
	 * is added. At length 5, 2 is below 3, so further digits are refused.
	 */
	private void appendDistanceDigit(int digit) {
		if (distanceInput.length() >= 10) {
			return;
		}
		
		if (distanceInput.contains(decimalSeparator)) {
			int decimalIndex = distanceInput.lastIndexOf(decimalSeparator);
			if (decimalIndex < distanceInput.length() - 2) {
				return;
			}
		}
		
		distanceInput = distanceInput + Integer.toString(digit);
		distanceText.setText(distanceInput + " " + getContext().getString(R.string.distance_unit));
	}
	
	/**
	 * Applies the same 10-character and two-decimal limits as distance; the wait keyboard has its
	 * comma key disabled, and its comma callback does nothing.
	 */
	private void appendWaitDigit(int digit) {
		if (waitTimeInput.length() >= 10) {
			return;
		}
		
		if (waitTimeInput.contains(decimalSeparator)) {
			int decimalIndex = waitTimeInput.lastIndexOf(decimalSeparator);
			if (decimalIndex < waitTimeInput.length() - 2) {
				return;
			}
		}
		
		waitTimeInput = waitTimeInput + Integer.toString(digit);
		waitTimeText.setText(waitTimeInput + " " + getContext().getString(R.string.minutes_unit));
	}
	
	/**
	 * Removes the last character; once the text is empty, the label is cleared instead of showing
	 * only the unit.
	 */
	private void deleteDistanceDigit() {
		if (distanceInput.length() == 0) {
			return;
		} 

		distanceInput = distanceInput.substring(0, distanceInput.length() - 1);
		
		if (distanceInput.length() == 0) {
			distanceText.setText("");
		} else {
			distanceText.setText(distanceInput + " " + getContext().getString(R.string.distance_unit));
		}
	}
	
	private void deleteWaitDigit() {
		if (waitTimeInput.length() == 0) {
			return;
		} 

		waitTimeInput = waitTimeInput.substring(0, waitTimeInput.length() - 1);
		
		if (waitTimeInput.length() == 0) {
			waitTimeText.setText("");
		} else {
			waitTimeText.setText(waitTimeInput + " " + getContext().getString(R.string.minutes_unit));
		}
	}
	
	/**
	 * Measures the route length of the given track points off the UI thread, then sets the
	 * distance and shows the first step back on the UI thread.
	 */
	private class RouteDistanceTask extends AsyncTask<Void, Void, Double> {
		private final RouteTracer tracer = new RouteTracer();
		private final ArrayList<GeoPoint> points;
		
		@Override
		protected Double doInBackground(Void... arg0) {
			return tracer.getRouteLength(points);
		}
		
		@Override
		protected void onPostExecute(Double result) {
			String logText = "MatchRouteTask finished distance: " + result;
			
			// The result is divided by 1000 and rounded to two decimals (12345.6 gives 12.35),
			// then compared with via.targetLatitude.
			double estimatedDistance = result.doubleValue() / 1000d;
			estimatedDistance = Math.round(estimatedDistance * 100d) / 100d;
			
			double successDistance = pickDistance(estimatedDistance, via.targetLatitude);
			setDistance(successDistance);
			showInitialState();
		}
		
		private RouteDistanceTask(ArrayList<GeoPoint> points) {
			this.points = points;
		}

	}
		
	/**
	 * Chooses between the measured distance and the via's value. A zero on one side returns the
	 * other side. Otherwise the measured distance wins only if its ratio to the via value falls
	 * within the preference percentages. For example, with limits of 80 and 120, 9.5 against 10
	 * gives 0.95 and returns 9.5, while 15 against 10 gives 1.5 and returns 10.
	 */
	private double pickDistance(double taximeterDsiatnce, double reportedDistance) {
		int minRealDistancePercent = AppPreferences.getViaRealDistanceMinPercent();
		int maxRealDistancePercent = AppPreferences.getViaRealDistanceMaxPercent();
		
		if (taximeterDsiatnce == 0 && reportedDistance == 0) {
			return 0;
		} else if (taximeterDsiatnce == 0) {
			return reportedDistance;
		} else if (reportedDistance == 0) {
			return taximeterDsiatnce;
		}
		
		double ratio = taximeterDsiatnce / reportedDistance;
		if (ratio >= (double)minRealDistancePercent / 100d &&  ratio <= (double)maxRealDistancePercent / 100d) {
			return taximeterDsiatnce;
		} else {
			return reportedDistance;
		}
	}
	
	/**
	 * Both defaults come from the TaxiState timer for this via. Without a timer, the start date is
	 * null and the wait time is 0.
	 */
	private Date getDefaultArrivedDate() {
		ViaWaitTimer vi = TaxiState.instance.findViaState(via);
		if (vi != null) {
			return vi.getStartDate();
		}
		return null;
	}
	
	private int getDefaultWaitMinutes() {
		ViaWaitTimer vi = TaxiState.instance.findViaState(via);
		if (vi != null) {
			return vi.getWaitingTime();
		}
		return 0;
	}
	
	/**
	 * Prefills every step. A positive via.luggageCount takes precedence over the timer as the wait
	 * minutes.
	 */
	private void loadInitialValues() {
		if (via.luggageCount > 0) {
			setWaitMinutes(via.luggageCount);
		} else {
			setWaitMinutes(getDefaultWaitMinutes());
		}
		
		// The arrival date is preset only when its step is skipped. It uses a valid planned date
		// first, then the timer start, then the current server time.
		if (AppPreferences.isDisableViaFinishDialogArrivedDateStep()) {
			Date arrived = getDefaultArrivedDate();
			
			if (DateUtils.isValidDate(via.plannedDate)) {
				arrived = via.plannedDate;
			} else if (arrived == null) {
				arrived = DateUtils.currentServerTime();
			}
			
			arrivedDate = arrived;
		}

		if (DateUtils.isValidDate(via.plannedDate)) {
			arrivedPicker.setDate(via.plannedDate);
		}
		
		// A positive via.targetLongitude is used directly as the distance. Otherwise the distance
		// is measured from the track recorded since TaxiState's last update, falling back to
		// via.targetLatitude when there is no last update or no points.
		if (via.targetLongitude > 0) {
			setDistance(via.targetLongitude);
		} else {
			calculatingDistance = true;
			
			Date taxiLastUpdate = TaxiState.instance.getLastUpdate();

			if (taxiLastUpdate != null) {
				ArrayList<GeoPoint> points = TrackRecorder.getInstance().getPoints(taxiLastUpdate, new Date(), 4 * 24 * 60);
				
				if (!points.isEmpty()) {
					// the task shows the initial state once the distance is calculated
					new RouteDistanceTask(points).execute();
					// Returns without showing a step; the spinner stays until the task's
					// onPostExecute calls showInitialState.
					return;
				} else {
					setDistance(via.targetLatitude);
				}
			} else {
				setDistance(via.targetLatitude);
			}
		}
		
		showInitialState();
	}
	
	/**
	 * Opens on the first step that the preferences do not skip.
	 */
	private void showInitialState() {
		if (AppPreferences.isDisableViaFinishDialogDistanceStep()) {
			if (AppPreferences.isDisableViaFinishDialogArrivedDateStep()) {
				showState(STATE_WAIT_TIME);
			} else {
				showState(STATE_ARRIVED);
			}
		} else {
			showState(STATE_DISTANCE);
		}
	}

	private void onCancelClicked(View v) {
		if (listener != null) {
			listener.onCancel();
		}
		dismiss();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Keeps the system soft keyboard hidden; digits are entered through the NumericKeyboard
		// views.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.dialog_via_finish);
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);
		
		progressImage = (ImageView) findViewById(R.id.dialog_via_finish_progress_iv);
		initContainer = findViewById(R.id.dialog_via_finish_init_container);
		distanceContainer = findViewById(R.id.dialog_via_finish_distance_container);
		arrivedContainer = findViewById(R.id.dialog_via_finish_arrived_container);
		waitTimeContainer = findViewById(R.id.dialog_via_finish_wait_time_container);

		decimalSeparator = getContext().getString(R.string.comma);
		distanceText = (TextView) findViewById(R.id.dialog_via_finish_distance_tv);
		distanceText.setText("");
		distanceDisabledText = (TextView) findViewById(R.id.dialog_via_finish_distance_disabled_tv);

		distanceKeyboard = (NumericKeyboard) findViewById(R.id.dialog_enter_price_keyboard);
		distanceKeyboard.setCommaEnabled(true);
		distanceKeyboard.setFooterButtonsEnabled(false);
		distanceKeyboard.setCustomButtonEnabled(false);
		distanceKeyboard.setOnClickListener(new NumericKeyboard.NumericKeyboardListener() {
			@Override
			public void onSendClick() {
			}

			@Override
			public void onOkClick() {
			}

			@Override
			public void onCommaClick() {
				appendDecimalSeparator();
			}

			@Override
			public void onCancelClick() {
			}

			@Override
			public void onBackspaceClick() {
				deleteDistanceDigit();
				
				if (distanceInput.length() == 0) {
					distanceKeyboard.setCustomButtonEnabled(false);
				} else {
					distanceKeyboard.setCustomButtonEnabled(true);
				}
				
			}

			@Override
			public void onDigitClick(int digit) {
				appendDistanceDigit(digit);
				
				if (distanceInput.length() == 0) {
					distanceKeyboard.setCustomButtonEnabled(false);
				} else {
					distanceKeyboard.setCustomButtonEnabled(true);
				}
			}
		});

		// With distance editing disabled, a notice replaces the keypad and the distance can only
		// come from setDistance.
		if (AppPreferences.isDisableViaFinishDialogEditDistanceStep()) {
			distanceKeyboard.setVisibility(View.GONE);
			distanceDisabledText.setVisibility(View.VISIBLE);
		} else {
			distanceKeyboard.setVisibility(View.VISIBLE);
			distanceDisabledText.setVisibility(View.GONE);
		}

		waitTimeText = (TextView) findViewById(R.id.dialog_via_finish_wait_time_tv);
		waitTimeText.setText("");
		((TextView) findViewById(R.id.dialog_via_finish_waiting_time_tv)).setText(String.format(getContext().getString(R.string.via_waiting_time), via.passengerCount));

		waitTimeKeyboard = (NumericKeyboard) findViewById(R.id.dialog_via_finish_wait_time_keyboard);
		waitTimeKeyboard.setVisibility(View.GONE);
		waitTimeKeyboard.setCommaEnabled(false);
		waitTimeKeyboard.setFooterButtonsEnabled(false);
		waitTimeKeyboard.setCustomButtonEnabled(false);
		waitTimeKeyboard.setOnClickListener(new NumericKeyboard.NumericKeyboardListener() {
			@Override
			public void onSendClick() {
			}

			@Override
			public void onOkClick() {
			}

			@Override
			public void onCommaClick() {
			}

			@Override
			public void onCancelClick() {
			}

			@Override
			public void onBackspaceClick() {
				deleteWaitDigit();
				
				if (waitTimeInput.length() == 0) {
					waitTimeKeyboard.setCustomButtonEnabled(false);
				} else {
					waitTimeKeyboard.setCustomButtonEnabled(true);
				}
			}

			@Override
			public void onDigitClick(int digit) {
				appendWaitDigit(digit);
				
				if (waitTimeInput.length() == 0) {
					waitTimeKeyboard.setCustomButtonEnabled(false);
				} else {
					waitTimeKeyboard.setCustomButtonEnabled(true);
				}
			}
		});

		arrivedPicker = (DateTimePicker) findViewById(R.id.dialog_via_finish_arrived_dtp);
		
		cancelButton = (Button) findViewById(R.id.dialog_via_finish_cancel_btn);
		cancelButton.setOnClickListener(v -> onCancelClicked(v));
		
		nextButton = (Button) findViewById(R.id.dialog_via_finish_next_btn);
		nextButton.setOnClickListener(v -> onNextClicked(v));
		
		saveButton = (Button) findViewById(R.id.dialog_via_finish_save_btn);
		saveButton.setVisibility(View.GONE);
		saveButton.setOnClickListener(v -> onSaveClicked(v));
		
		setOnCancelListener(dlg -> onDialogCancelled(dlg));
		
		// Registered as not exported so only broadcasts from this app reach it; onStop unregisters
		// it.
		ContextCompat.registerReceiver(activity, orderReceiver, new IntentFilter("com.quanenor.terminal.ORDER_DATA_MODIFIED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		
		// The spinner is shown before loadInitialValues so it stays visible while a background
		// measurement runs.
		applyState(state, true);
		loadInitialValues();
	}	
	
	@Override
	protected void onStop() {
		super.onStop();
		activity.unregisterReceiver(orderReceiver);
	}
	 
	/**
	 * Closes the dialog with an error message when the order data changes and the broadcast's
	 * isReserved extra is false or missing; a reserved order leaves the dialog open.
	 */
	private class OrderDataReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String logText = "onReceive " + intent.getAction();
			
			if (orderReceiver == null) {
				return;
			}
			
			if (intent.getAction().equals("com.quanenor.terminal.ORDER_DATA_MODIFIED")) {
				boolean isReserved = intent.getBooleanExtra("isReserved", false);

				if (!isReserved) {
					MyApplication.getInstance().showErrorRes(R.string.order_details_changed_message_common);
					dismiss();
				}
			}
		}
	}
}
