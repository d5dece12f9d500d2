package com.fenvevo.merchant.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Keeps the best fix seen so far. Updates come from every enabled provider and stop once more
 * updates than enabled providers have arrived, or after the delayed stop sent by
 * endLocationScanning.
 */
public class LocationManagerImpl implements LocationManager, LocationListener {

    /**
     * 2 minutes, 120000 ms. This is both the update interval requested from providers and the
     * threshold in isBetterLocation for a fix being significantly newer or older.
     */
    static final long LOCATION_SCAN_INTERVAL = 2 * DateUtils.MINUTE_IN_MILLIS;
    private static final long END_SCANNING_GRACE_PERIOD = 3 * DateUtils.SECOND_IN_MILLIS;
    private static final int MSG_ID_STOP = 0;

    private android.location.LocationManager mLocationManager;
    private final AtomicBoolean mLocationScanningEnabled;
    /**
     * A Handler built without a Looper binds to the constructing thread's Looper, so this class
     * must be created on a thread that has one.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_ID_STOP) {
                stopLocationUpdates();
            }
        }
    };
    private Location mLatestLocation;
    private int mLocationUpdateCount;

    @Inject
    public LocationManagerImpl(android.location.LocationManager locationManager) {
        mLocationManager = locationManager;
        mLocationScanningEnabled = new AtomicBoolean();
        mLatestLocation = fetchBestLastKnownLocation();
        String.format("Starting up with initial location: %s", mLatestLocation);
    }

    @Override
    public void endLocationScanning() {
        // The stop runs 3 s later. startLocationScanning removes this message, so a restart within
        // that window keeps the current scan.
        mHandler.sendEmptyMessageDelayed(MSG_ID_STOP, END_SCANNING_GRACE_PERIOD);
    }

    @Override
    public boolean areLocationServicesEnabled() {
        return !getEnabledProviders().isEmpty();
    }

    @Override
    public Location getLatestLocation() {
        return fetchBestLastKnownLocation();
    }

    /**
     * Iterates over all providers and finds the best last known location.
     *
     * @return Best location so far
     */
    private Location fetchBestLastKnownLocation() {
        // Disabled providers are included as well. This also updates mLatestLocation as a side
        // effect, which hasRecentLocation relies on.
        for (String provider : getAllProviders()) {
            Location providersLocation = mLocationManager.getLastKnownLocation(provider);
            if ((null != providersLocation)) {
                if (isBetterLocation(providersLocation, mLatestLocation)) {
                    mLatestLocation = providersLocation;
                }
            }
        }
        return mLatestLocation;
    }

    @Override
    public boolean hasRecentLocation() {
        fetchBestLastKnownLocation();
        return (mLatestLocation != null);
    }

    @Override
    public void onLocationChanged(Location location) {
        String.format("Location changed! %s", location);
        if (isBetterLocation(location, mLatestLocation)) {
            mLatestLocation = location;
        }
        // The enabled providers are re-read on every update. With 2 enabled providers, the third
        // update stops scanning.
        if (++mLocationUpdateCount > getEnabledProviders().size()) {
            stopLocationUpdates();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // NOP
    }

    @Override
    public void onProviderEnabled(String provider) {
        // NOP
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // NOP
    }

    /**
     * Requests location updates from all enabled providers. Scanning must have been started.
     */
    @Override
    public void requestLocationUpdates() {
        if (!mLocationScanningEnabled.get()) {
            throw new IllegalStateException("Location scanning was not started");
        }
        // Resets the count so the stop threshold in onLocationChanged applies to this round of
        // requests only.
        mLocationUpdateCount = 0;
        for (String provider : getEnabledProviders()) {
            String.format("> provider: %s", provider);
            // A minimum distance of 0 means updates arrive without the device having to move.
            mLocationManager.requestLocationUpdates(provider, LOCATION_SCAN_INTERVAL, 0.0f, this);
        }
    }

    @Override
    public void startLocationScanning() {
        // The pending stop is cancelled before the flag check, so it is cleared even when scanning
        // is already running.
        mHandler.removeMessages(MSG_ID_STOP);
        // getAndSet makes only the first of several concurrent callers request updates.
        if (mLocationScanningEnabled.getAndSet(true)) {
            return; // Scanning already started, no need to proceed.
        }
        requestLocationUpdates();
    }

    private void stopLocationUpdates() {
        mLocationManager.removeUpdates(this);
        // Clearing the flag lets the next startLocationScanning request updates again.
        mLocationScanningEnabled.set(false);
    }

    private List<String> getAllProviders() {
        return getProviders(false);
    }

    private List<String> getEnabledProviders() {
        return getProviders(true);
    }

    private List<String> getProviders(boolean enabled) {
        List<String> enabledProviders = mLocationManager.getProviders(enabled);
        if (null == enabledProviders) {
            return Collections.emptyList();
        }

        // Only the passive provider counts as no provider at all
        if (1 == enabledProviders.size() && enabledProviders.get(0).equals(android.location.LocationManager.PASSIVE_PROVIDER)) {
            return Collections.emptyList();
        }

        return enabledProviders;
    }

    /**
     * Determines whether one Location reading is better than the current Location fix.
     *
     * @param newLocation  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    private static boolean isBetterLocation(Location newLocation, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
        // Example: a new fix 150000 ms after the current one is significantly newer and wins
        // whatever its accuracy. A fix 150000 ms before it always loses.
        boolean isSignificantlyNewer = timeDelta > LOCATION_SCAN_INTERVAL;
        boolean isSignificantlyOlder = timeDelta < -LOCATION_SCAN_INTERVAL;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        if (isSignificantlyNewer) {
            return true;
        // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (newLocation.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = currentBestLocation.getProvider().equals(newLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }
}
