/*
 * Turns app-internal broadcasts into sounds and toasts: for a lost data connection, lost GPS,
 * queue position changes, messages, order events and panic alarms. register adds one filter per
 * action and sets the registered flag, which onReceive checks before it dispatches by action.
 * Repeating alerts run as Runnables on separate Handlers: every 10 s while the connection is down,
 * every 180 s while GPS is lost, and every 2 s for a counted alarm. cancelTasks removes the
 * connection and GPS tasks. State carried between broadcasts lives in connectionState, connected,
 * gpsOk and queuePosition.
 */
package com.quanenor.terminal.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import app.connection.ConnectionState;
import app.session.TaxiState;
import com.quanenor.terminal.R;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.util.DateUtils;
import com.quanenor.terminal.util.SoundPlayer;

import java.util.Date;

public class TerminalReceiver extends BroadcastReceiver {
	
	private Context context = null;

    // connection state handler
    private boolean connected = false;
    private Date lastConnectedTime = null;
    private ConnectionState connectionState = null;
    private boolean registered = false;
    private final Handler handler = new Handler();
    private Runnable noConnectionTask = null;
    // gps signal checker
    private final Handler gpsHandler = new Handler();
    // delayed gps status check
    private final Handler alarmHandler = new Handler();
    
    private Runnable noGpsTask = null;
    private Runnable gpsStatusTask = null;

    private Handler alarmRepeatHandler = new Handler();
    private Runnable alarmTask;
    private int alarmCount = 0;

    private boolean gpsOk = true;
    private Integer queuePosition = 998;
    

    public TerminalReceiver (Context con) {
        context = con;
    }

	/**
	 * A repeated broadcast of the same state returns early, so the logic below runs once per real
	 * change.
	 */
	private void onConnectionStateChanged(Context context, ConnectionState state) {
        if (connectionState == null || !connectionState.equals(state)) {
            // set connectionState to the most recent value
            connectionState = state;
        }
        else {
            // this state is already handled
            return;
        }

        final Date currentServerTime = DateUtils.currentServerTime();

        // if connections is lost play sound and show toast
    	if (connected) {
        	// only play alert if no connection for 5s
            if (connectionState != ConnectionState.Connecting && connectionState != ConnectionState.Connected
                    && currentServerTime.getTime() - lastConnectedTime.getTime() > 5000) {
				SoundPlayer.playNotification(context, SoundPlayer.NotificationEvent.NO_DATA_CONNECTION);
		    	MyApplication.getInstance().showErrorRes(R.string.no_connection_sound_toast);

		    	// schedule play alert every 10s if no connection
                final Context c = context;
		    	// The task reposts itself, so only the removal on Connected or cancelTasks stops
		    	// it.
		    	noConnectionTask = new Runnable() {

					@Override
					public void run() {
						SoundPlayer.playNotification(c, SoundPlayer.NotificationEvent.NO_DATA_CONNECTION);
				    	MyApplication.getInstance().showErrorRes(R.string.no_connection_sound_toast);
						handler.postDelayed(noConnectionTask, 10000);
					}
				};
				handler.postDelayed(noConnectionTask, 10000);
    	    	
    	    	connected = false;
        	}
    	}

        // if connections is okay stop alert sound
        if (connectionState == ConnectionState.Connected) {
            connected = true;
			lastConnectedTime = currentServerTime;
			if (noConnectionTask != null) {
				handler.removeCallbacks(noConnectionTask);
				noConnectionTask = null;
			}
		}
	}

    private void playDashboardSound(Context context) {
        if (!MyApplication.isActive())
            SoundPlayer.playNotification(context, SoundPlayer.NotificationEvent.NEW_MESSAGE);
    }

	/**
	 * This runs 5 s after a GPS_STATUS_CHANGED broadcast, or at once through checkGps. If gpsOk is
	 * set and TaxiState is not cancelled, it plays the sound once and repeats the toast every 180
	 * s. It then clears gpsOk, so later checks do not stack more tasks. A cancelled TaxiState
	 * stops the toast and sets gpsOk again.
	 */
	private void checkGpsSignal(Context context) {
		// Clearing gpsStatusTask lets the next GPS_STATUS_CHANGED broadcast schedule a new delayed
		// check.
		if (gpsStatusTask != null) {
			alarmHandler.removeCallbacks(gpsStatusTask);
			gpsStatusTask = null;
		}
		if (gpsOk && !TaxiState.instance.isCancelled()) {
        	noGpsTask = new Runnable() {
				@Override
				public void run() {
			    	MyApplication.getInstance().showErrorRes(R.string.no_gps_sound_toast);
					gpsHandler.postDelayed(this, 180000);
				}
			};
			SoundPlayer.playNotification(context, SoundPlayer.NotificationEvent.NO_GPS_SIGNAL);
	    	MyApplication.getInstance().showErrorRes(R.string.no_gps_sound_toast);
			gpsHandler.postDelayed(noGpsTask, 180000);
			gpsOk = false;
        }
        else if (TaxiState.instance.isCancelled()) {
        	if (noGpsTask != null) {
    			gpsHandler.removeCallbacks(noGpsTask);
    			noGpsTask = null;
        	}
			gpsOk = true;
        }
	}

    private void playNewMessageSound(Context context) {
        if (!MyApplication.isActive())
            SoundPlayer.playNotification(context, SoundPlayer.NotificationEvent.NEW_MESSAGE);
    }

    /**
     * Nothing plays when taxiN equals TaxiState's base number. Otherwise the alarm plays count
     * times, 2 s apart; count 3 plays at 0, 2 and 4 s. SHOW_MESSAGE_BOX of type 2 passes taxi 0,
     * so it sounds unless the base number is also 0.
     */
    private void playAlarm(final Context context, int taxiN, final int count) {
        if (TaxiState.instance.getBaseNumber()!=taxiN) {
            alarmRepeatHandler = new Handler();
            alarmCount = count;
            alarmTask = new Runnable() {
                @Override
                public void run() {
                    SoundPlayer.playNotification(context, SoundPlayer.NotificationEvent.ALARM);
                    alarmCount--;
                    if (alarmCount > 0) alarmRepeatHandler.postDelayed(alarmTask, 2000);
                }
            };
            // The first play runs synchronously inside the broadcast; only the repeats go through
            // the handler.
            alarmTask.run();
        }
    }

    private void playOrderSound(Context context) {
        SoundPlayer.playNotification(context, SoundPlayer.NotificationEvent.NEW_MESSAGE);
    }

    private void onQueuePositionChanged(Context context, Integer position, Integer aposition, Integer dposition){
        String m = "soundPositionInQueueChanged "+position;
        int ts = TaxiState.instance.getTaxiStatus();
        // Sounds play only in taxi statuses 3, 2 or 7, and only for a position other than 998 that
        // is compared against queuePosition. Position 0 plays first-in-queue; otherwise, with
        // queuePosition 5, position 3 plays the up sound and position 7 plays the down sound.
        // queuePosition is updated in every case, including 998.
        if (position!=998 && queuePosition!=position && (ts==3 || ts==2|| ts==7)) {
            if (position==0) SoundPlayer.playNotification(context, SoundPlayer.NotificationEvent.FIRST_IN_QUEUE);
            else {
                if (queuePosition>position)
                    SoundPlayer.playNotification(context, SoundPlayer.NotificationEvent.QUEUE_POSITION_CHANGE_UP);
                else if (queuePosition<position)
                    SoundPlayer.playNotification(context, SoundPlayer.NotificationEvent.QUEUE_POSITION_CHANGE_DOWN);
            }
        }
        queuePosition = position;
    }

    private void registerAction(String action) {
        IntentFilter filter = new IntentFilter(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(this, filter);
    }

    public void register() {
	    registerAction("com.quanenor.terminal.CONNECTION_STATE_CHANGED");
	    registerAction("com.quanenor.terminal.GPS_STATUS_CHANGED");
        registerAction("com.quanenor.terminal.POSITION_IN_QUEUE_CHANGED");
        registerAction("com.quanenor.terminal.POSITION_IN_STAND_QUEUE_CHANGED");
        registerAction("com.quanenor.terminal.SHOW_MESSAGE_BOX");
        registerAction("com.quanenor.terminal.WHEN_PICKUP_RECEIVED");
        registerAction("com.quanenor.terminal.WHEN_END_RECEIVED");
        registerAction("com.quanenor.terminal.PANIC_BUTTON_APPEAL_RECEIVED");
        registerAction("com.quanenor.terminal.NEW_MESSAGES_RECEIVED");
        registerAction("com.quanenor.terminal.DASHBOARD_CHANGED");
        registerAction("com.quanenor.terminal.SHOW_SET_ORDER_PRICE_DIALOG");

        registered = true;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
        // ignore if not registered
        if (!registered)
            return;

		if (intent.getAction().equals("com.quanenor.terminal.CONNECTION_STATE_CHANGED")) {
			// ConnectionState.valueOf throws IllegalArgumentException for a name that is not a
			// constant, so the sender must put the exact enum name in the state extra.
			onConnectionStateChanged(context, ConnectionState.valueOf(intent.getExtras().getString("state")));
		}
		else if (intent.getAction().equals("com.quanenor.terminal.GPS_STATUS_CHANGED")) {
			// Only one delayed check is pending at a time. Broadcasts that arrive during the 5 s
			// are absorbed until checkGpsSignal clears the task.
			if (gpsStatusTask == null) {
                final Context c = context;
				gpsStatusTask = new Runnable() {
					@Override
					public void run() {
						checkGpsSignal(c);
					}
				};
				alarmHandler.postDelayed(gpsStatusTask, 5000);
			}
		} else if (intent.getAction().equals("com.quanenor.terminal.POSITION_IN_QUEUE_CHANGED")) {
			onQueuePositionChanged(context, intent.getExtras().getInt("positionInQueue"),intent.getExtras().getInt("positionInQueueByInAreaDateTime"),TaxiState.instance.getCodeNew());
		} else if (intent.getAction().equals("com.quanenor.terminal.NEW_MESSAGES_RECEIVED")) {
			playNewMessageSound(context);
		} else if (intent.getAction().equals("com.quanenor.terminal.POSITION_IN_STAND_QUEUE_CHANGED")) {
            TaxiState t = TaxiState.instance;
			// Here the position compared is TaxiState's getCodeAccepted value, not the intent's
			// positionInStandQueue extra.
			onQueuePositionChanged(context, t.getCodeAccepted(), t.getCodeCancelled(),intent.getExtras().getInt("positionInStandQueue"));
		} else if (intent.getAction().equals("com.quanenor.terminal.SHOW_MESSAGE_BOX")) {
            int tUse=intent.getIntExtra("type",0);
            if (tUse==2) playAlarm(context, 0, 3);
            else playOrderSound(context);
		} else if (intent.getAction().equals("com.quanenor.terminal.WHEN_END_RECEIVED")) {
            playOrderSound(context);
		} else if (intent.getAction().equals("com.quanenor.terminal.WHEN_PICKUP_RECEIVED")) {
            playOrderSound(context);
        } else if (intent.getAction().equals("com.quanenor.terminal.SHOW_SET_ORDER_PRICE_DIALOG")) {
            playOrderSound(context);
        } else if (intent.getAction().equals("com.quanenor.terminal.PANIC_BUTTON_APPEAL_RECEIVED")) {
            Bundle bundle = intent.getExtras();
            // taxiId defaults to 0 when the extra is missing, and the alarm plays once.
            playAlarm(context, bundle.getInt("taxiId",0),1);
		} else if (intent.getAction().equals("com.quanenor.terminal.DASHBOARD_CHANGED")) {
            playDashboardSound(context);
        }
	}

    /**
     * Runs the GPS check immediately, without the 5 s delay used for broadcasts.
     */
    public void checkGps() {
        checkGpsSignal(context);
    }

    public void cancelTasks() {
        if (noConnectionTask != null) {
            handler.removeCallbacks(noConnectionTask);
            noConnectionTask = null;
        }
        if (noGpsTask != null) {
            gpsHandler.removeCallbacks(noGpsTask);
            noGpsTask = null;
        }
        if (gpsStatusTask != null) {
            alarmHandler.removeCallbacks(gpsStatusTask);
            gpsStatusTask = null;
        }
    }

    public void unregister() {
        // unregisterReceiver throws IllegalArgumentException if register was never called.
        context.unregisterReceiver(this);
        registered = false;
    }
}
