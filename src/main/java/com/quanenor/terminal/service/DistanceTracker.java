/*
 * Adds up the distance driven while moving faster than 10 km/h and publishes the running total to
 * TaxiState through setBonus. start zeroes the total and schedules a once-a-second task that
 * compares each GPS fix with the last accepted one. stop removes that task, so a later start
 * begins again from zero.
 */
package com.quanenor.terminal.service;

import android.location.Location;
import android.os.Handler;

import app.session.TaxiState;

public class DistanceTracker {

    private final Handler handler = new Handler();
    private Runnable trackingTask = null;
    private Location lastLocation = null;
    private double distance = 0.0;

    public void start() {
        if (trackingTask != null)
            return; // already running

        distance = 0.0;
        lastLocation = TaxiState.instance.getLocation();

        trackingTask = new Runnable() {
            @Override
            public void run() {
                TaxiState t = TaxiState.instance;
                Location location = t.getLocation(); // GPS location

                // If either fix is missing, the task only reschedules itself. The first fix that
                // arrives after start becomes the baseline.
                if (lastLocation == null || location == null) {
                    // try again next time
                    if (lastLocation == null && location != null)
                        lastLocation = location;
                    handler.postDelayed(this, 1000);
                    return;
                }

                // getSpeed is in metres per second, so multiplying by 3.6 gives km/h. For example,
                // 3 m/s is 10.8 km/h and counts. Slower fixes are not kept, so the next fast fix
                // is measured from the last fast one.
                if ((location.getSpeed() * 3.6) > 10) {
                    distance += lastLocation.distanceTo(location);
                    lastLocation = location;
                    t.setBonus(distance);
                }

                handler.postDelayed(this, 1000); // refresh
            }
        };
        handler.postDelayed(trackingTask, 1000); // first update 1s later
    }

    public void stop(){
        if (trackingTask != null) {
            handler.removeCallbacks(trackingTask);
            trackingTask = null;
        }
    }
}
