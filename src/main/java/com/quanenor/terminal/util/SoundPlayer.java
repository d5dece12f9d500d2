/*
 * Plays notification sounds and vibrations for terminal events. Each event is gated by its own
 * sound and vibration preferences, which default to off. Static playSound keeps one shared player
 * for short sounds and releases the previous one before starting the next. The singleton instance
 * owns two looping alert players, and each must be ended by its matching stop method, which also
 * cancels the looping vibration.
 */
package com.quanenor.terminal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.quanenor.terminal.R;
import com.quanenor.terminal.app.MyApplication;

public class SoundPlayer {

	/**
	 * playNotification handles each of these events, and UNDEFINED triggers nothing.
	 */
	public enum NotificationEvent {
		NEW_ORDER_ON_STOCK, 
		NEW_MESSAGE, 
		NEW_NOTIFICATION, 
		NO_DATA_CONNECTION, 
		NO_GPS_SIGNAL, 
		DISPATCHER_CONTACT,
		QUEUE_POSITION_CHANGE_UP,
		QUEUE_POSITION_CHANGE_DOWN,
		FIRST_IN_QUEUE,
		ALARM, 
		ORDER_DATA_MODIFIED, 
		UNDEFINED;
	}
	

    /**
     * Follows the Android pattern format of alternating wait and vibrate durations in
     * milliseconds: a 200 ms wait, a 200 ms pulse, a 200 ms pause and a 200 ms pulse, with a
     * trailing 200 ms wait.
     */
    private static final long[] vibrationPattern = {200, 200, 200, 200, 200};
	
	
    /**
     * Any sound still playing from an earlier call is released first, so at most one short sound
     * plays at a time. If MediaPlayer.create returns null for the resource, nothing is played.
     */
    public static void playSound(Context context, int resId) {
    	
    	if(currentPlayer!=null) {
    		currentPlayer.release();
    		currentPlayer = null;
    	}
    	
		currentPlayer = MediaPlayer.create(context, resId);
		if(currentPlayer!=null) {
			currentPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					// Clearing the field after the self-release stops the next playSound call from
					// releasing the same player a second time.
					currentPlayer = null;
				}
			});
			currentPlayer.setVolume(100.0f, 100.0f);
			currentPlayer.start();				
		}
    	
    }
    
	public static void playNotification(Context context, NotificationEvent eventType) {
		
        // Every preference below defaults to false, so a sound or vibration is only produced after
        // the user has enabled it.
        SharedPreferences uiPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        context.getSharedPreferences("SharedPreferences_ConfigurationBundle", Context.MODE_PRIVATE);

		

		switch (eventType) {
		case NEW_ORDER_ON_STOCK:
			
			if(uiPreferences.getBoolean("pref_key_sounds_new_order_on_stock_sound", false)) {
				playSound(context, R.raw.market);
			}
			
			if(uiPreferences.getBoolean("pref_key_sounds_new_order_on_stock_vibrations", false)) {
				vibrate2(context);
			}

			
			break;
		case NEW_MESSAGE:
			
			if(uiPreferences.getBoolean("pref_key_sounds_new_message_sound", false)) {
				playSound(context, R.raw.new_message);
			}
			
			if(uiPreferences.getBoolean("pref_key_sounds_new_message_vibrations", false)) {
				vibrate2(context);
			}

			
			break;
		case NEW_NOTIFICATION:
			
			if(uiPreferences.getBoolean("pref_key_sounds_new_notification_sound", false)) {
				playSound(context, R.raw.alarm);
			}
			
			if(uiPreferences.getBoolean("pref_key_sounds_new_notification_vibrations", false)) {
				vibrate2(context);
			}

			
			break;
		case NO_DATA_CONNECTION:
			
			if(uiPreferences.getBoolean("pref_key_sounds_no_data_connection_sound", false)) {
				playSound(context, R.raw.no_network);
			}
			
			if(uiPreferences.getBoolean("pref_key_sounds_no_data_connection_vibrations", false)) {
				vibrate2(context);
			}
			
			break;
			
		case NO_GPS_SIGNAL:
			
			if(uiPreferences.getBoolean("pref_key_sounds_no_gps_signal_sound", false)) {
				playSound(context, R.raw.no_gps);
			}
			
			if(uiPreferences.getBoolean("pref_key_sounds_no_gps_signal_vibrations", false)) {
				vibrate2(context);
			}
			
			break;
			
			
		case DISPATCHER_CONTACT:
			
			if(uiPreferences.getBoolean("pref_key_sounds_dispatcher_contact_sound", false)) {
				playSound(context, R.raw.contact_dispatcher);
			}
			
			if(uiPreferences.getBoolean("pref_key_sounds_dispatcher_contact_vibrations", false)) {
				vibrate2(context);
			}
			
			break;
			
			
		case QUEUE_POSITION_CHANGE_UP:
			
			// Both queue directions share one pair of preference keys but play different sounds,
			// and all queue events also need AppPreferences.isPlayQueueChangedSound.
			if(AppPreferences.isPlayQueueChangedSound()) {

				if(uiPreferences.getBoolean("pref_key_sounds_queue_position_change_sound", false)) {
					playSound(context, R.raw.queue_up);
				}
				
				if(uiPreferences.getBoolean("pref_key_sounds_queue_position_change_vibrations", false)) {
					vibrate2(context);
				}
				
			}
			
			break;
			
		case QUEUE_POSITION_CHANGE_DOWN:
			
			if(AppPreferences.isPlayQueueChangedSound()) {

				if(uiPreferences.getBoolean("pref_key_sounds_queue_position_change_sound", false)) {
					playSound(context, R.raw.queue_down);
				}
				
				if(uiPreferences.getBoolean("pref_key_sounds_queue_position_change_vibrations", false)) {
					vibrate2(context);
				}
				
			}
			
			break;
			
			
		case FIRST_IN_QUEUE:
			
			if(AppPreferences.isPlayQueueChangedSound()) {
			
				if(uiPreferences.getBoolean("pref_key_sounds_first_in_queue_sound", false)) {
					// Plays the same sound as a move up in the queue, but is controlled by its own
					// pair of preference keys.
					playSound(context, R.raw.queue_up);
				}
				
				if(uiPreferences.getBoolean("pref_key_sounds_first_in_queue_vibrations", false)) {
					vibrate2(context);
				}
				
			}
			
			break;
			
		case ORDER_DATA_MODIFIED:
			
			if(uiPreferences.getBoolean("pref_key_sounds_order_data_modified_sound", false)) {
				playSound(context, R.raw.order_data_modified);
			}
			
			if(uiPreferences.getBoolean("pref_key_sounds_order_data_modified_vibrations", false)) {
				vibrate2(context);
			}
			
			break;
			
			
		// The alarm ignores all preferences: it always plays and vibrates.
		case ALARM:

			playSound(context, R.raw.alarm);
			vibrate2(context);

		break;
			
			
		case UNDEFINED:
			break;

		default:
			break;
		}

	}
	
	
	public static void vibrate2(Context context) {
		
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		
		// A repeat index of -1 plays the pattern once instead of looping it.
		vibrator.vibrate(vibrationPattern, -1);
		
		
	}


    /**
     * The only instance, since the constructor is private. It holds the state for the looping
     * alerts.
     */
    public static final SoundPlayer instance = new SoundPlayer();

    /**
     * Shared by every playSound call. It is null whenever no short sound is playing or held.
     */
    private static MediaPlayer currentPlayer;

    /**
     * Each of these holds a looping player from its start method until the matching stop method
     * releases it.
     */
    private MediaPlayer newOrderPlayer = null;
    private MediaPlayer orderDataModifiedPlayer = null;

	
	
    private SoundPlayer() {
    }

    /**
     * Starts the looping new-order alert sound and vibration, as enabled in preferences.
     */
    public void startNewOrderAlert(Context context) {
    	
    	
		// Like playNotification, these checks default to off.
		SharedPreferences uiPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

		
		
			if(uiPreferences.getBoolean("pref_key_sounds_new_order_sound", false)) {
				// Releasing the previous player makes a repeated start replace the old loop rather
				// than leave it running unreferenced.
				if(newOrderPlayer != null) {
					newOrderPlayer.release();
				}
				newOrderPlayer = MediaPlayer.create(context, R.raw.new_order_long);
                newOrderPlayer.setVolume(100.0f, 100.0f);
                newOrderPlayer.setLooping(true);
                newOrderPlayer.start();
			}
		
		if(uiPreferences.getBoolean("pref_key_sounds_new_order_vibrations", false)) {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			// Starts at once and then alternates 500 ms on and 500 ms off. Repeat index 0 loops it
			// until the vibrator is cancelled in stopNewOrderAlert.
			vibrator.vibrate(new long[] {0, 500, 500}, 0);
		}


	}
	public void startOrderDataModifiedAlert() {

        Context context = MyApplication.getInstance().getApplicationContext();
		
		// While the previous loop is still playing, the call does nothing, and it does not restart
		// the vibration either.
		if(orderDataModifiedPlayer!=null && orderDataModifiedPlayer.isPlaying() )return;

        SharedPreferences uiPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

		if(uiPreferences.getBoolean("pref_key_sounds_order_data_modified_sound", false)) {
			if(orderDataModifiedPlayer != null) {
				orderDataModifiedPlayer.release();
			}
			orderDataModifiedPlayer = MediaPlayer.create(context, R.raw.order_data_modified);
            orderDataModifiedPlayer.setVolume(100.0f, 100.0f);
            orderDataModifiedPlayer.setLooping(true);
            orderDataModifiedPlayer.start();
		}
		
		if(uiPreferences.getBoolean("pref_key_sounds_order_data_modified_vibrations", false)) {
			Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
			if(vibrator!=null) {
				// Uses the same looping pattern as the new-order alert, and it lasts until
				// stopOrderDataModifiedAlert cancels it.
				vibrator.vibrate(new long[] {0, 500, 500}, 0); 
			}
	 	}

		
	}

    /**
     * Stops the new-order alert sound and vibration.
     */
    public void stopNewOrderAlert(Context context) {
    	// The player is stopped only if it is playing, then it is always released and cleared, so
    	// a later start creates a fresh one.
    	if(newOrderPlayer != null) {
    		if(newOrderPlayer.isPlaying()) {
    			newOrderPlayer.stop();
    		}
    		newOrderPlayer.release();
    		newOrderPlayer = null;
    	}
			
    	Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
    	// This cancels the vibrator as a whole, so it also ends a vibration started by the
    	// order-data-modified alert.
    	vibrator.cancel(); 
    }
    
    
    public void stopOrderDataModifiedAlert(Context context) {

        // The context argument is not used: the vibrator is taken from the application context.
        Context context2 = MyApplication.getInstance().getApplicationContext();

    	if(orderDataModifiedPlayer != null) {
    		if(orderDataModifiedPlayer.isPlaying()) {
    			orderDataModifiedPlayer.stop();
    		}
    		orderDataModifiedPlayer.release();
    		orderDataModifiedPlayer = null;
    	}
			
    	Vibrator vibrator = (Vibrator)context2.getSystemService(Context.VIBRATOR_SERVICE);
		if(vibrator!=null) {
			vibrator.cancel(); 
		}
    }

    
    
	
	
}
