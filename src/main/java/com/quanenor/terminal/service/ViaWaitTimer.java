/*
 * Measures how long the taxi waits at one via, from start() until the wait ends. When a distance
 * limit is set, a timer thread checks the TaxiState location every second and ends the wait once
 * the taxi is farther than the limit from the via's coordinates. getWaitingTime uses the end time
 * if the wait has ended, or the current time otherwise.
 */
package com.quanenor.terminal.service;

import android.location.Location;

import app.session.TaxiState;

import com.quanenor.terminal.types.ViaType;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Counts the driver's waiting time at a via. The count stops on stop(), or once the taxi is more
 * than the distance limit (km, 0 = no limit) away from the via.
 */
public class ViaWaitTimer {

    private final ViaType via;
    private final double distanceLimitKm;
    private Date startDate;
    private Date endDate;
    /**
     * Created only when a distance limit is set; null otherwise and after stop.
     */
    private Timer timer;

    public ViaWaitTimer(ViaType via, double distanceLimitKm) {
        this.via = via;
        this.distanceLimitKm = distanceLimitKm;
    }

    public void start() {
        startDate = new Date();
        // Clearing the end lets the same timer be started again after a stop.
        endDate = null;
        if (distanceLimitKm > 0) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Location location = TaxiState.instance.getLocation();
                    // With no known location, this round is skipped and the wait goes on.
                    if (location != null) {
                        float[] metres = new float[1];
                        Location.distanceBetween(via.latitude, via.longitude, location.getLatitude(), location.getLongitude(), metres);
                        // The limit is in km and distanceBetween gives metres; for example, a
                        // limit of 0.5 ends the wait once the taxi is more than 500 m away.
                        if (metres[0] > distanceLimitKm * 1000) {
                            stop();
                        }
                    }
                }
            }, 1000, 1000);
        }
    }

    public synchronized void stop() {
        // Only the first stop records the end time, so a later stop, from the timer thread or a
        // caller, does not move it.
        if (endDate == null) {
            endDate = new Date();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public ViaType getVia() {
        return via;
    }

    public Date getStartDate() {
        return startDate;
    }

    /** Whole minutes waited so far. */
    public int getWaitingTime() {
        // startDate is null until start(), so this must not be called earlier. Integer division
        // drops the remainder; for example, 179 s of waiting gives 2 minutes.
        Date end = endDate != null ? endDate : new Date();
        return (int) ((end.getTime() - startDate.getTime()) / 60000);
    }
}
