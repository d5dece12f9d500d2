/*
 * Shows a status bar with the newest info-log line, the battery level and a panic button, and
 * keeps it in step with the app's broadcasts while the fragment is resumed. onResume registers one
 * LogBarReceiver for all actions, draws every part once from TaxiState and starts a Handler loop
 * that reads the battery every 20 seconds. onPause undoes both. The receiver and the update
 * methods all read the shared TaxiState.instance singleton, and the bar hides itself whenever
 * TerminalSettings.isLogBarShown() is false.
 */
package com.quanenor.terminal.activity.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.activity.dialogs.MessageDialog;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.service.TakePictureService;
import com.quanenor.terminal.types.InfoLogType;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.TerminalSettings;

import app.session.TaxiState;

import java.util.ArrayList;

public class LogBarFragment extends Fragment {
	/**
	 * Set in onActivityCreated and used by the preference lookup, the receiver registration and
	 * both click handlers, so these need onActivityCreated to have run first.
	 */
	private FragmentActivity activity;
	
	private View rootView;
	private TextView infoLogText;
	private TextView batteryLevelText;
	private View alarmButton;
	@Nullable
	private LogBarReceiver receiver = null;
	/**
	 * Runs the battery runnable and also cancels it, so start and stop must use this same
	 * instance.
	 */
	private final Handler handler = new Handler();
	private ImageView alarmIcon;
	@Nullable
	private Runnable batteryRunnable = null;

	private class LogBarReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String Message = "onReceive " + intent.getAction();
			
			// onPause clears the field after unregistering, so any broadcast still delivered after
			// that is dropped here instead of touching views.
			if (receiver == null) return;

			if (intent.getAction().equals("com.quanenor.terminal.TERMINAL_STATE_CHANGED")) {
				// A state change can switch the info log on or off for the new status and can hide
				// or show the alarm button, so all three parts are redrawn.
				LogBarFragment.this.updateLogBarVisibility(intent.getExtras().getInt("state"));
				LogBarFragment.this.updateInfoLog();
				LogBarFragment.this.updateAlarmButton();
			}
			if (intent.getAction().equals("com.quanenor.terminal.NEW_INFO_LOG_RECEIVED")) {
				LogBarFragment.this.updateInfoLog();
			}
			if (intent.getAction().equals("com.quanenor.terminal.PANIC_BUTTON_ENABLED_CHANGED")) {
				LogBarFragment.this.updateAlarmButton();
			}
			if (intent.getAction().equals("com.quanenor.terminal.DISPLAY_BASIC_VERSION_ENABLED_CHANGE")) {
				rootView.setVisibility(TerminalSettings.isLogBarShown() ? View.VISIBLE : View.GONE);
			}
			if (intent.getAction().equals("com.quanenor.terminal.INITIALIZATION_COMPLETED")) {
				rootView.setVisibility(TerminalSettings.isLogBarShown() ? View.VISIBLE : View.GONE);
			}
		}
	};

	/**
	 * Each listed status reads its own string flag, and only the exact text "true" shows the log,
	 * so a missing key hides it; a status not in the switch, such as 0 or 5, keeps the default
	 * true.
	 */
	private boolean isInfoLogEnabled() {		
		SharedPreferences configurationBundle = activity.getSharedPreferences("SharedPreferences_ConfigurationBundle", activity.MODE_PRIVATE);
		boolean showInfoLog = true;
		switch (TaxiState.instance.getTaxiStatus()) {
		case 2:
			showInfoLog = (configurationBundle.getString("ShowLogInFreeState", "false").equals("true"));
			break;
		case 4:
			showInfoLog = (configurationBundle.getString("ShowLogInBusyState", "false").equals("true"));
			break;
		case 7:
			showInfoLog = (configurationBundle.getString("ShowLogInPostState", "false").equals("true"));
			break;
		case 6:
			showInfoLog = (configurationBundle.getString("ShowLogInBreakState", "false").equals("true"));
			break;
		case 3:
			showInfoLog = (configurationBundle.getString("ShowLogInAlmostFreeState", "false").equals("true"));
			break;
		case 1:
			showInfoLog = (configurationBundle.getString("ShowLogInStandByState", "false").equals("true"));
			break;
		}
		return showInfoLog;
	}

	private void startBatteryPolling() {
		if (batteryRunnable != null) return;
		batteryRunnable = new Runnable() {
			@Override
			public void run() {
				// Registering a null receiver for the sticky battery action returns the last
				// battery intent without subscribing to anything.
				Intent intent = activity.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				try {
					int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
					// Level is scaled to a percentage, e.g. level 45 on scale 50 gives 0.9 * 100 =
					// 90; the cast truncates, so 89.9 shows as 89.
					int batteryLevel = (int)(((float)level/(float)scale) * 100.0f);
					// The value is posted to the text view so the view is updated through its own
					// thread's queue.
					batteryLevelText.post(new Runnable() {
						@Override
						public void run() {
							batteryLevelText.setText(batteryLevel + "%");
							// 10 percent or less gets the error background; 11 and above clear it.
							int res = batteryLevel < 11 ? R.drawable.background_error : R.color.transparent;
							batteryLevelText.setBackgroundResource(res);
						}
					});
				}
				catch (Exception e) {
				}
				// The runnable re-posts itself, so it keeps running every 20 seconds until
				// stopBatteryPolling removes it.
				handler.postDelayed(this, 20 * 1000);
			}
		};
		// The first reading comes one second after resume, not right away.
		handler.postDelayed(batteryRunnable, 1000);
	}

	private void stopBatteryPolling() {
		if (batteryRunnable != null) {
			handler.removeCallbacks(batteryRunnable);
			// Clearing the field lets the next startBatteryPolling build and schedule a new loop.
			batteryRunnable = null;
		}
	}

	/**
	 * Shows the last entry of TaxiState's info-log list, a placeholder when the list is empty, or
	 * an unavailable text when the current status hides the log.
	 */
	private void updateInfoLog() {
		if (this.isInfoLogEnabled()) {
			ArrayList<InfoLogType> logs = TaxiState.instance.getInfoLog();
			if (logs.size() > 0) {
				InfoLogType info = logs.get(logs.size() - 1);
				infoLogText.setText(info.text);
			}
			else {
				infoLogText.setText(getString(R.string.system_logs_list_is_empty));
			}
		}
		else {
			infoLogText.setText(getString(R.string.system_logs_inavaliable));
		}

		infoLogText.setSelected(true);
	}

	private void updateAlarmButton() {
		// Status 0 hides the button; in any other status the icon shows whether a call is ongoing,
		// which is also what the long-press handler checks.
		if (TaxiState.instance.getTaxiStatus() == 0) {
			alarmButton.setVisibility(View.GONE);
		} else {
			alarmButton.setVisibility(View.VISIBLE);
			alarmIcon.setImageResource(TaxiState.instance.isCallOngoing() ?
					R.drawable.ic_item_alarm_enabled : R.drawable.ic_item_alarm);
		}
	}
	
	private void updateLogBarVisibility(int state) {
		// Status 0 hides both texts and any other status shows them; the root view's own
		// visibility is handled apart from this.
		infoLogText.setVisibility(state != 0 ? View.VISIBLE : View.GONE);
		batteryLevelText.setVisibility(state != 0 ? View.VISIBLE : View.GONE);
	}	
	
	public void logVisibilityChange(int visibility) {		
		String message;
		
		message = "setVisibility " + visibility;			
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.activity = getActivity();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_log_bar, container, false);
		infoLogText = rootView.findViewById(R.id.fragment_log_bar_text_view_info_log);
		batteryLevelText = rootView.findViewById(R.id.fragment_log_bar_text_view_battery_level);
		alarmButton = rootView.findViewById(R.id.fragment_log_bar_alarm_btn);
		alarmIcon = rootView.findViewById(R.id.fragment_log_bar_alarm_icon);

		// A tap on the bar opens the full info log only when the current status allows the log.
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (LogBarFragment.this.isInfoLogEnabled()) {
					((TerminalCallbacks) activity).showInfoLog();
				}				
			}
		});

		// Returns true on every path so the long press is consumed and no ordinary click follows
		// it.
		alarmButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// With the panic button switched off in preferences the press does nothing.
				if (!AppPreferences.isPanicButtonEnabled()) {
					return true;
				}
				TerminalCallbacks callbacks = (TerminalCallbacks) activity;
				if (TaxiState.instance.isCallOngoing()) {
					// During an ongoing call the press clears panic at once, with no confirmation.
					callbacks.getPanicHandler().setPanic(false);
				}
				else {
					// Otherwise panic is raised only after the user confirms; on OK the picture
					// service is started with the application context.
					MessageDialog messageDialog = new MessageDialog(activity,
							getString(R.string.panic_button_approval_dialog_title),
							getString(R.string.panic_button_approval_dialog_message));
					messageDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							callbacks.getPanicHandler().setPanic(true);
							TakePictureService.start(MyApplication.getInstance().getApplicationContext());
						}
					});
					messageDialog.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {}
					});
					messageDialog.show();
				}
				return true;
			}
		});

		// The initial visibility is set here; later changes come through the basic-version and
		// initialization broadcasts.
		rootView.setVisibility(!TerminalSettings.isLogBarShown() ? View.GONE : View.VISIBLE);

		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// A single unregister removes the receiver from all six filters it was registered with in
		// onResume.
		activity.unregisterReceiver(receiver);
		receiver = null;
		this.stopBatteryPolling();
	}
	
	@Override
	public void onResume() {
		super.onResume();
				
		// A fresh receiver each resume, so the null check in onReceive only passes for the one now
		// registered.
		receiver = new LogBarReceiver();
		ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.TERMINAL_STATE_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.VIEW_PAGER_CENTER_CURRENT_FRAGMENT"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.NEW_INFO_LOG_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.PANIC_BUTTON_ENABLED_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.DISPLAY_BASIC_VERSION_ENABLED_CHANGE"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(activity, receiver, new IntentFilter("com.quanenor.terminal.INITIALIZATION_COMPLETED"), ContextCompat.RECEIVER_NOT_EXPORTED);
		
		// Draws every part from the current TaxiState, since broadcasts sent while paused were not
		// received.
		this.updateLogBarVisibility(TaxiState.instance.getTaxiStatus());
		this.updateInfoLog();
		this.updateAlarmButton();
		this.startBatteryPolling();
	}
}
