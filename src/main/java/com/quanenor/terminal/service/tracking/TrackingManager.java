package com.quanenor.terminal.service.tracking;

import android.app.Service;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.broadcast.TerminalBroadcaster;
import app.session.TaxiState;

/**
 * The terminal's GPS source. While tracking, each GPS location goes to TaxiState and is announced
 * with GPS_LOCATION_CHANGED; the fix flag (TaxiState.isCancelled) is announced with
 * GPS_STATUS_CHANGED when it changes, and counts as lost 15 s after the last location.
 */
public class TrackingManager implements LocationListener {
    private static final long FIX_TIMEOUT_MS = 15000L;
    private static final long FIX_CHECK_MS = 5000L;

    private final Service service;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TerminalBroadcaster broadcaster = null;
    private LocationManager locationManager = null;
    private int interval = 1;
    private boolean tracking = false;
    private long lastFixTime = 0;

    private final Runnable fixCheck = new Runnable() {
        @Override
        public void run() {
            if (TaxiState.instance.isCancelled() && SystemClock.elapsedRealtime() - lastFixTime > FIX_TIMEOUT_MS) {
                setFix(false);
            }
            handler.postDelayed(this, FIX_CHECK_MS);
        }
    };

    public TrackingManager(Service service) {
        this.service = service;
    }

    private void setFix(boolean fix) {
        if (TaxiState.instance.isCancelled() != fix) {
            TaxiState.instance.setCancelled(fix);
            broadcaster.notifyGpsStatusChanged(fix);
        }
    }

    public void start() {
        locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        broadcaster = new TerminalBroadcaster(service);
        handler.removeCallbacks(fixCheck);
        handler.postDelayed(fixCheck, FIX_CHECK_MS);
    }

    public void stop() {
        cancelUpdates();
        handler.removeCallbacks(fixCheck);
    }

    /**
     * Seconds between location updates; used by the next startTracking().
     */
    public void setInterval(int seconds) {
        interval = seconds;
    }

    /**
     * Without the location permission or a GPS provider, nothing is tracked.
     */
    public void startTracking() {
        cancelUpdates();
        if (locationManager == null) {
            return;
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval * 1000L, 0, this, Looper.getMainLooper());
            tracking = true;
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void cancelUpdates() {
        if (tracking) {
            locationManager.removeUpdates(this);
            tracking = false;
        }
    }

    /**
     * Forgets the last location, so nothing stale is reported after a reconnect.
     */
    public void clearQueue() {
        TaxiState.instance.setLocation(null, false);
    }

    @Override
    public void onLocationChanged(Location location) {
        lastFixTime = SystemClock.elapsedRealtime();
        TaxiState.instance.setLocation(location, true);
        setFix(true);
        broadcaster.notifyGpsLocationChanged();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        setFix(false);
        // GPS switched off while working closes the app.
        TaxiState.instance.setSynced(true);
        broadcaster.notifyGpsForceCloseApplication();
    }
}
