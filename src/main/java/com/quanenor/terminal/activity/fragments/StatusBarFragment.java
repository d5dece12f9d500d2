/*
 * Keeps a bar of six tappable status indicators (GPS, connection, messages, info, term orders,
 * stock) in step with app state. onResume opens two message DAOs and registers one receiver for a
 * fixed list of broadcast actions. It then seeds the indicator flags from TaxiState, the DAOs and
 * TerminalSettings, and starts a half-second timer. Broadcasts and taps only update boolean flags.
 * The timer reads those flags on the UI thread and flips each flagged indicator between a
 * highlight and a transparent background, so the flags are the only state linking the two paths.
 * onPause flushes the DAOs, unregisters the receiver and stops the timer.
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
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.TerminalCallbacks;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.database.SmsMessageDao;
import com.quanenor.terminal.database.TextMessageDao;
import com.quanenor.terminal.types.OrderIDType;
import com.quanenor.terminal.util.TerminalSettings;
import app.connection.ConnectionState;
import app.session.TaxiState;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StatusBarFragment extends Fragment
{

	private TextView gpsView;
	private TextView sysView;
	private TextView smsView;
	private TextView infoView;
	private TextView termView;
	private TextView stockView;

	/**
	 * Non-null only between onResume and onPause, and the receiver checks it so it can drop
	 * broadcasts delivered after unregistering.
	 */
	private StatusBarReceiver statusReceiver = null;
	/**
	 * These flags are read by the blink timer on every tick, and each is written by one update
	 * method; termFlag and areaFlag do not blink anything themselves but gate the term and stock
	 * indicators.
	 */
	private boolean gpsLost = false;
	private boolean connectionLost = false;
	private boolean smsPending = false;
	private boolean stockOrdersPending = false;
	private boolean termOrdersNew = false;
	private boolean stockIndicatorOn = false;
	private boolean termFlag = false;
	private boolean areaFlag = false;

	/**
	 * Its unread count drives smsPending and the sms indicator through updateSmsStatus;
	 * stockOrderDatabase's unread count drives stockOrdersPending and the info indicator.
	 */
	private SmsMessageDao termOrderDatabase;
	private TextMessageDao stockOrderDatabase;
	private View rootView;

	/**
	 * Obtained by casting the host activity in onCreate, so the host must implement
	 * TerminalCallbacks or that cast throws ClassCastException.
	 */
	private TerminalCallbacks mainActivity;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String message = "onCreate " + this.hashCode();

		mainActivity = (TerminalCallbacks) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_status_bar, container, false);
		// Kept in a field so the receiver can later hide or show the whole bar, not just single
		// indicators.
		this.rootView = rootView;

		gpsView = (TextView) rootView.findViewById(R.id.fragment_status_bar_gps);
		gpsView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				MyApplication.getInstance().showInfo(getString(R.string.toast_no_details));
			}
		});

		sysView = (TextView) rootView.findViewById(R.id.fragment_status_bar_sys);
		sysView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				MyApplication.getInstance().showInfo(getString(R.string.toast_no_details));
			}
		});

		smsView = (TextView) rootView.findViewById(R.id.fragment_status_bar_sms);
		smsView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				mainActivity.showSmsMessages();
			}
		});

		infoView = (TextView) rootView.findViewById(R.id.fragment_status_bar_info);
		infoView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				mainActivity.showDashboard();
			}
		});

		termView = (TextView) rootView.findViewById(R.id.fragment_status_bar_term);
		termView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// termFlag is refreshed before the check so the tap uses the current setting; the
				// orders list opens if reserved term orders are enabled or the term button is
				// shown, otherwise a toast is shown instead.
				updateTerminalState();

				boolean success = TerminalSettings.isTermReservedOrdersEnabled() || termFlag;

				if(!success)
				{
					MyApplication.getInstance().showInfo(getString(R.string.toast_no_term));
					return;
				}

				mainActivity.showTermOrders();
			}
		});

		stockView = (TextView) rootView.findViewById(R.id.fragment_status_bar_stock);

		//show or hide indicator depending on preferences
		if(TerminalSettings.isStockInTerminalDisabled())
		{
			stockView.setVisibility(View.GONE);
		}
		else
		{
			stockView.setVisibility(View.VISIBLE);
			stockView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Refreshes areaFlag so the stock blink gating matches the current setting;
					// the screen opened depends only on whether the taxi is tracking.
					updateAreaState();

					if(TaxiState.instance.isTracking())
					{
						mainActivity.showStockWhileTracking();
					}
					else
					{
						mainActivity.showStock();
					}
				}
			});
		}

		//show or hide bar depending on preferences
		rootView.setVisibility(TerminalSettings.isStatusBarShown() ? View.VISIBLE : View.GONE);

		return rootView;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		String message = "onDetach " + this.hashCode();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		String message = "onPause " + this.hashCode();

		// Pending DAO writes are flushed on every pause; both DAO objects are kept and open() is
		// called on them again on the next resume.
		termOrderDatabase.flush();
		stockOrderDatabase.flush();

		if(getActivity() != null)
		{
			String unregisterMessage = "onPause unregister " + this.hashCode();
			// Unregistering is skipped when the fragment is detached; nulling the field afterwards
			// makes any still queued onReceive call return early.
			getActivity().unregisterReceiver(statusReceiver);
		}

		statusReceiver = null;

		// Stopping the timer means no tick repaints views while the fragment is paused.
		stopBlinking();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		String message = "onResume " + this.hashCode() + " activity " + getActivity().hashCode();

		// A fresh receiver is made on each resume because the previous one was unregistered and
		// dropped in onPause.
		statusReceiver = new StatusBarReceiver();

		// Each DAO is created once per fragment instance and reused on later resumes.
		if(termOrderDatabase == null)
			termOrderDatabase = new SmsMessageDao(getActivity());

		if(stockOrderDatabase == null)
			stockOrderDatabase = new TextMessageDao(getActivity());

		// Both DAOs must be open before the update calls below query countUnread.
		termOrderDatabase.open();
		stockOrderDatabase.open();

		if(getActivity() != null)
		{
			String registerMessage = "onResume register " + this.hashCode();

			// All actions share the single statusReceiver, registered once per action with its own
			// filter; onReceive tells them apart by action string.
			registerLocalReceiver("com.quanenor.terminal.CONNECTION_STATE_CHANGED");
			registerLocalReceiver("com.quanenor.terminal.GPS_STATUS_CHANGED");
			registerLocalReceiver("com.quanenor.terminal.NEW_ORDERS_ON_STOCK_INDICATOR_STATE_CHANGED");
			registerLocalReceiver("com.quanenor.terminal.TERM_ORDERS_IDS_CHANGED");
			registerLocalReceiver("com.quanenor.terminal.TERM_ORDERS_SEEN");
			registerLocalReceiver("com.quanenor.terminal.MESSAGES_READ");
			registerLocalReceiver("com.quanenor.terminal.NEW_MESSAGES_RECEIVED");
			registerLocalReceiver("com.quanenor.terminal.DASHBOARD_MESSAGES_RECEIVED");
			registerLocalReceiver("com.quanenor.terminal.DASHBOARD_SELECTED");
			registerLocalReceiver("com.quanenor.terminal.DASHBOARD_CHANGED");
			registerLocalReceiver("com.quanenor.terminal.TERMINAL_STATE_CHANGED");
			registerLocalReceiver("com.quanenor.terminal.AREA_ID_CHANGED");
			registerLocalReceiver("com.quanenor.terminal.DISPLAY_BASIC_VERSION_ENABLED_CHANGE");
			registerLocalReceiver("com.quanenor.terminal.INITIALIZATION_COMPLETED");
		}

		//initial state
		TaxiState state = TaxiState.instance;
		// Seeds every flag so the indicators are right before the first broadcast arrives; the
		// timer is started only after the flags are set.
		updateConnectionState(state.getConnectionState());
		updateGpsStatus(state.isCancelled());
		updateTermOrders();
		updateSmsStatus();
		updateStockOrders();
		updateStockIndicator();
		updateTerminalState();
		updateAreaState();

		//start blinking
		startBlinking();
	}

	private void registerLocalReceiver(String action)
	{
		// Registers whatever statusReceiver holds at the call time, so the field must be assigned
		// first; RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching it.
		ContextCompat.registerReceiver(getActivity(), statusReceiver,
				new IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * Blink phase flipped on every tick; highlights are drawn only on ticks where it is true.
	 */
	private boolean blinkOn = false;

	private Timer blinkTimer;

	/**
	 * Padding is set again after the background because setting a background resource can replace
	 * the view's padding with the drawable's own padding.
	 */
	private void setIndicatorBackground(TextView indicator, int resid)
	{
		int paddingHorizontal = getResources().getDimensionPixelSize(R.dimen.padding_smallest);
		int paddingVertical = getResources().getDimensionPixelSize(R.dimen.padding_medium);
		indicator.setBackgroundResource(resid);
		indicator.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
	}

	private void startBlinking()
	{
		// java.util.Timer runs ticks on its own thread, first after 500 ms and then every 500 ms.
		// With blinkOn starting false, the tick at 500 ms draws transparent and the tick at 1000
		// ms draws the highlight, so a flagged indicator completes one on/off cycle per second.
		blinkTimer = new Timer();
		blinkTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				Activity activity = getActivity();

				// The activity is checked here and again inside the Runnable because the fragment
				// can detach between posting and running.
				if(activity == null) return;
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Activity activity = getActivity();

						if(activity == null) return;

						// Connection and GPS indicators are repainted only while lost; once
						// restored, the update method draws the success background once and the
						// timer leaves it alone.
						if(connectionLost)
						{
							if(blinkOn)
								setIndicatorBackground(sysView, R.drawable.background_error_selector);
							else
								setIndicatorBackground(sysView, R.drawable.background_transparent_selector);
						}

						if(gpsLost)
						{
							if(blinkOn)
								setIndicatorBackground(gpsView, R.drawable.background_error_selector);
							else
								setIndicatorBackground(gpsView, R.drawable.background_transparent_selector);
						}

						// Stock blinks only when stockIndicatorOn is set (the taxi is registered),
						// on the on-phase, and when the market button is shown or the taxi is
						// waiting for payment in a state allowing orders; every other tick forces
						// it transparent.
						if(stockIndicatorOn && blinkOn && (areaFlag || (TaxiState.instance.isWaitingPayment() && TerminalSettings.isStateAllowingOrders())))
						{
							setIndicatorBackground(stockView, R.drawable.background_c_selector);
						}
						else
						{
							setIndicatorBackground(stockView, R.drawable.background_transparent_selector);
						}

						// The term indicator needs both new term orders and the term button being
						// shown.
						if(termOrdersNew && termFlag && blinkOn)
						{
							setIndicatorBackground(termView, R.drawable.background_c_selector);
						}
						else
						{
							setIndicatorBackground(termView, R.drawable.background_transparent_selector);
						}

						if(smsPending && blinkOn)
						{
							setIndicatorBackground(smsView, R.drawable.background_c_selector);
						}
						else
						{
							//hide "new messages" indicator
							setIndicatorBackground(smsView, R.drawable.background_transparent_selector);
						}

						// The info indicator blinks for unread messages counted in
						// stockOrderDatabase.
						if(stockOrdersPending && blinkOn)
						{
							setIndicatorBackground(infoView, R.drawable.background_c_selector);
						}
						else
						{
							//hide "new messages" indicator
							setIndicatorBackground(infoView, R.drawable.background_transparent_selector);
						}

						//toggle blink phase
						blinkOn = !blinkOn;
					}
				});
			}
		}, 500, 500);
	}

	/**
	 * Does nothing if no timer is running, so it may be called more than once; Timer.cancel drops
	 * future ticks, though a tick already running may still finish.
	 */
	private void stopBlinking()
	{
		if(blinkTimer != null)
		{
			blinkTimer.cancel();
			blinkTimer = null;
		}
	}

	private void updateConnectionState(ConnectionState state)
	{
		String message = "updateConnectionState " + state;

		// Only Connected clears the flag and paints success at once; any other state just sets
		// connectionLost and leaves the red blinking to the timer.
		if(state == ConnectionState.Connected)
		{
			connectionLost = false;

			if(getActivity() != null)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Activity activity = getActivity();

						if(activity != null)
						{
							setIndicatorBackground(sysView, R.drawable.success_selector);
						}
					}
				});
			}
		}
		else
		{
			connectionLost = true;
		}
	}

	private void updateGpsStatus(boolean isFix)
	{
		String message = "updateGpsStatus " + isFix;

		// A fix paints success at once; losing it only sets gpsLost so the timer starts blinking.
		if(isFix)
		{
			gpsLost = false;

			if(getActivity() != null)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						setIndicatorBackground(gpsView, R.drawable.success_selector);
					}
				});
			}
		}
		else
		{
			gpsLost = true;
		}
	}

	private void updateStockOrders()
	{
		// When nothing is unread the indicator is cleared immediately instead of waiting up to 500
		// ms for the next timer tick.
		if(stockOrderDatabase.countUnread() > 0)
		{
			stockOrdersPending = true;
		}
		else
		{
			stockOrdersPending = false;

			//hide "new messages" indicator
			Activity activity = getActivity();

			if(activity != null)
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						setIndicatorBackground(infoView, R.drawable.background_transparent_selector);
					}
				});
			}
		}
	}

	private void updateAreaState()
	{
		// When detached the previous areaFlag is kept unchanged.
		if(getActivity() == null) return;

		areaFlag = TerminalSettings.isMarketButtonShown();
	}

	private void updateTerminalState()
	{
		if(getActivity() == null) return;

		termFlag = TerminalSettings.isTermOrdersButtonShown();
	}

	/**
	 * Same scheme as updateStockOrders: any unread message sets the flag, none clears it and
	 * clears the background at once.
	 */
	private void updateSmsStatus()
	{
		if(termOrderDatabase.countUnread() > 0)
		{
			if(!this.smsPending)
			{
				smsPending = true;
			}
		}
		else
		{
			smsPending = false;

			//hide "new messages" indicator
			Activity activity = getActivity();

			if(activity != null)
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						setIndicatorBackground(smsView, R.drawable.background_transparent_selector);
					}
				});
			}
		}
	}

	/**
	 * A state of 0, or the status bar setting being off, hides all six indicators but not
	 * rootView; otherwise they are all shown, except stock, which still follows the stock-disabled
	 * setting.
	 */
	private void updateVisibility(int state)
	{
		if(state == 0 || !TerminalSettings.isStatusBarShown())
		{
			gpsView.setVisibility(View.GONE);
			sysView.setVisibility(View.GONE);
			smsView.setVisibility(View.GONE);
			infoView.setVisibility(View.GONE);
			termView.setVisibility(View.GONE);
			stockView.setVisibility(View.GONE);
		}
		else
		{
			gpsView.setVisibility(View.VISIBLE);
			sysView.setVisibility(View.VISIBLE);
			smsView.setVisibility(View.VISIBLE);
			infoView.setVisibility(View.VISIBLE);
			termView.setVisibility(View.VISIBLE);
			stockView.setVisibility(TerminalSettings.isStockInTerminalDisabled() ? View.GONE : View.VISIBLE);
		}
	}

	private void updateStockIndicator()
	{
		// Only a registered taxi may show the stock blink; deregistering clears the background at
		// once.
		if(TaxiState.instance.isRegistered())
		{
			stockIndicatorOn = true;
		}
		else
		{
			stockIndicatorOn = false;

			if(getActivity() != null)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						setIndicatorBackground(stockView, R.drawable.background_transparent_selector);
					}
				});
			}
		}
	}

	/**
	 * No ignored orders means nothing new. With button blinking enabled, any ignored order counts
	 * as new. Otherwise only ignored orders missing from the active list count. Example: ignored
	 * [A, B], active [A] gives B missing, so true; ignored [A], active [A] gives false. The check
	 * uses OrderIDType equality through List.contains.
	 */
	private void updateTermOrders()
	{
		TaxiState state = TaxiState.instance;
		List<OrderIDType> ignoredOrders = state.getIgnoredOrderIds();

		if(ignoredOrders.size() <= 0)
		{
			termOrdersNew = false;
		}
		else
		{
			if(TerminalSettings.isTermButtonBlinkingEnabled())
			{
				termOrdersNew = true;
			}
			else
			{
				//blink only if some order is not among the active ones
				termOrdersNew = false;

				List<OrderIDType> activeOrders = state.getActiveOrderIds();

				for(OrderIDType orderId : ignoredOrders)
				{
					if(!activeOrders.contains(orderId))
					{
						termOrdersNew = true;
						break;
					}
				}
			}
		}

		if(!termOrdersNew)
		{
			Activity activity = getActivity();

			if(activity != null)
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						setIndicatorBackground(termView, R.drawable.background_transparent_selector);
					}
				});
			}
		}
	}

	/**
	 * Registered without a handler, so onReceive runs on the main thread and can touch views
	 * directly.
	 */
	private class StatusBarReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			String message = "onReceive " + action;

			if(statusReceiver == null)
				return;

			if(action == null)
				return;

			if(action.equals("com.quanenor.terminal.CONNECTION_STATE_CHANGED"))
			{
				// The extras must include a "state" string naming a ConnectionState constant; an
				// unknown name makes valueOf throw IllegalArgumentException.
				ConnectionState state = ConnectionState.valueOf(intent.getExtras()
						.getString("state"));
				updateConnectionState(state);
			}
			else if(action.equals("com.quanenor.terminal.GPS_STATUS_CHANGED"))
			{
				// A missing extra reads as false, which marks GPS as lost.
				boolean isGpsFix = intent.getExtras().getBoolean("isGpsFix");
				updateGpsStatus(isGpsFix);
			}
			else if(action.equals("com.quanenor.terminal.NEW_ORDERS_ON_STOCK_INDICATOR_STATE_CHANGED"))
			{
				updateStockIndicator();
			}
			else if(action.equals("com.quanenor.terminal.TERM_ORDERS_IDS_CHANGED")
					|| action.equals("com.quanenor.terminal.TERM_ORDERS_SEEN"))
			{
				updateTermOrders();
			}
			else if(action.equals("com.quanenor.terminal.MESSAGES_READ")
					|| action.equals("com.quanenor.terminal.NEW_MESSAGES_RECEIVED"))
			{
				updateSmsStatus();
			}
			else if(action.equals("com.quanenor.terminal.DASHBOARD_CHANGED"))
			{
				// Dashboard refresh is handed to the host activity and does not change any flag
				// here.
				TerminalCallbacks activity = (TerminalCallbacks) getActivity();
				activity.getDashboard().refresh();
			}
			else if(action.equals("com.quanenor.terminal.DASHBOARD_SELECTED")
					|| action.equals("com.quanenor.terminal.DASHBOARD_MESSAGES_RECEIVED"))
			{
				updateStockOrders();
			}
			else if(action.equals("com.quanenor.terminal.TERMINAL_STATE_CHANGED"))
			{
				// Both button flags are refreshed before visibility is recomputed; a missing
				// "state" extra reads as 0 and hides all indicators.
				updateTerminalState();

				updateAreaState();

				//update visibility depending on preferences and passed terminal state
				int state = intent.getExtras().getInt("state");
				updateVisibility(state);
			}
			else if(action.equals("com.quanenor.terminal.AREA_ID_CHANGED"))
			{
				updateAreaState();
			}
			else if(intent.getAction()
					.equals("com.quanenor.terminal.DISPLAY_BASIC_VERSION_ENABLED_CHANGE"))
			{
				//show or hide depending on preferences
				rootView.setVisibility(TerminalSettings.isStatusBarShown() ? View.VISIBLE : View.GONE);
			}
			else if(intent.getAction()
					.equals("com.quanenor.terminal.INITIALIZATION_COMPLETED"))
			{
				//show or hide depending on preferences
				rootView.setVisibility(TerminalSettings.isStatusBarShown() ? View.VISIBLE : View.GONE);
			}
		}
	}
}
