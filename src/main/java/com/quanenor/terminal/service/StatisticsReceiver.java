/*
 * Keeps monthly totals of working time and distance in a private SharedPreferences file, along
 * with the part of each spent in busy states. register subscribes to TERMINAL_STATE_CHANGED
 * broadcasts, which set or clear the busy flag. startTracking loads the saved totals, then runs a
 * task every 5 seconds. Each run adds the change in uptime and in TaxiState's sum distance since
 * the previous run, and writes all the totals back. A change of month zeroes the totals.
 */
package com.quanenor.terminal.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

import app.session.TaxiState;
import com.quanenor.terminal.util.DateUtils;

public class StatisticsReceiver extends BroadcastReceiver {
	
	private Context context = null;

	// statistics
	private final Handler handler = new Handler();
    private Runnable statisticsTask = null;
	private long timeMs = 0;
	private float distanceKm = 0;
	private long busyTimeMs = 0;
	private float busyDistanceKm = 0;
    private int month = 0;
    private boolean busy = false;

    // work vars
    private long lastTimeMs = 0;
    private float lastDistanceKm = 0;

    public StatisticsReceiver (Context con) {
        context = con;
    }

	private void loadStatistics() {
        SharedPreferences prefs = context.getSharedPreferences("SharedPreferences_Statistics", Context.MODE_PRIVATE);
		// check if month not changed
        int savedMonth = prefs.getInt("pref_key_statistics_month", 0);
        int currentMonth = DateUtils.currentMonth();
		// A stored month other than the current one, or a negative stored time, rewrites the file
		// with zeros for the current month. That branch changes only the stored values; the
		// in-memory fields keep what they held.
		if (savedMonth != currentMonth || prefs.getLong("pref_key_statistics_time", 0) < 0) {
			// save zero values
            saveStatistics(0, 0, 0, 0, currentMonth);
		} else {
			// load it
			timeMs = prefs.getLong( "pref_key_statistics_time", 0);
			distanceKm = prefs.getFloat("pref_key_statistics_distance", 0);
			busyTimeMs = prefs.getLong( "pref_key_statistics_time_busy", 0);
			busyDistanceKm = prefs.getFloat("pref_key_statistics_distance_busy", 0);
            month = savedMonth;
		}

        // calc difference
        lastTimeMs = DateUtils.uptimeSeconds();
        TaxiState t = TaxiState.instance;
        lastDistanceKm = (float) t.getSumDistance();
        if (t.getTaxiStatus() == 4 || t.getTaxiStatus() == 3) {
            // if we are already busy
            busy = true;
        }
	}

    /**
     * States 3 and 4 mark the terminal busy, and any other state clears the flag. From the next
     * task run on, busy time and distance grow only while the flag is set.
     */
    private void onTerminalStateChanged(int state) {
        if (state == 4 || state == 3) {
            // busy
            busy = true;
        }
        else if (busy) {
            if (state != 4 && state != 3)
                busy = false;
        }
    }

    private void saveStatistics(long sTimeMs, float sDistanceKm, long sBusyTimeMs, float sBusyDistanceKm, int sMonth) {
        SharedPreferences prefs = context.getSharedPreferences("SharedPreferences_Statistics", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("pref_key_statistics_time", sTimeMs );
        edit.putFloat("pref_key_statistics_distance", sDistanceKm);
        edit.putLong("pref_key_statistics_time_busy", sBusyTimeMs );
        edit.putFloat("pref_key_statistics_distance_busy", sBusyDistanceKm);
        edit.putInt("pref_key_statistics_month", sMonth);
        // commit writes synchronously, so each task run blocks until all five values are stored
        // together.
        edit.commit();
    }

    private void persistStatistics() {
        saveStatistics(timeMs, distanceKm, busyTimeMs, busyDistanceKm, month);
    }

    @Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.quanenor.terminal.TERMINAL_STATE_CHANGED")) {
			onTerminalStateChanged(intent.getExtras().getInt("state"));
		}
	}

    public void register() {
        IntentFilter filter = new IntentFilter("com.quanenor.terminal.TERMINAL_STATE_CHANGED");
        // From TIRAMISU on, a receiver registered at runtime must declare whether it is exported.
        // RECEIVER_NOT_EXPORTED keeps it to broadcasts sent from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(this, filter);
    }

    public void startTracking() {
        loadStatistics(); // before tracking, preload saved values
        // The load above runs even when tracking is already active. It re-reads the stored totals
        // and resets the baselines, and the running task carries on from those.
        if (statisticsTask != null)
            return; // already tracking (do not reset)

        statisticsTask = new Runnable() {
            @Override
            public void run() {
				int currentMonth = 0;

                currentMonth = DateUtils.currentMonth();

                long uptimeMs = DateUtils.uptimeSeconds();
                float totalKm = (float) TaxiState.instance.getSumDistance();

                if (month != currentMonth) {
                    timeMs = 0;
                    distanceKm = 0;
                    busyTimeMs = 0;
                    busyDistanceKm = 0;
                    month = currentMonth;
                    lastTimeMs = DateUtils.uptimeSeconds();
                    lastDistanceKm = totalKm;
                }
                else {
                    // Example: lastTimeMs 1000 and uptime 1005 add 5 to timeMs. A sum distance
                    // going from 12.4 to 12.9 adds 0.5 to distanceKm. While busy is set, both
                    // amounts also go to the busy totals.
                    long idleMs = uptimeMs - lastTimeMs;
                    timeMs += idleMs;
                    lastTimeMs = uptimeMs;

                    float idleKm = totalKm - lastDistanceKm;
                    distanceKm += idleKm;
                    lastDistanceKm = totalKm;

                    if (busy) {
                        busyTimeMs += idleMs;
                        busyDistanceKm += idleKm;
                    }
                }
                persistStatistics();

                // schedule next recording
                handler.postDelayed(this, 5000); // next recording 5s later
            }
        };
        // A delay of 0 still posts the task, so the first run happens on the handler's next loop
        // pass, not inside startTracking.
        handler.postDelayed(statisticsTask, 0); // first recording immediately
    }

    public void stopTracking() {
        // Nothing is saved here. The last task run already stored the totals, and the time since
        // then is not counted, because the next load resets the baselines.
        if (statisticsTask != null) {
            handler.removeCallbacks(statisticsTask);
            statisticsTask = null;
        }
    }

    public void unregister() {
        context.unregisterReceiver(this);
    }
}
