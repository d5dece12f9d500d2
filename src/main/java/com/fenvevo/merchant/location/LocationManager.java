package com.fenvevo.merchant.location;

import android.location.Location;

/**
 * The device's location as the checkout needs it: a recent fix, and scanning for a new one.
 */
public interface LocationManager {

    boolean areLocationServicesEnabled();

    /**
     * Stops scanning shortly after, unless scanning is started again before.
     */
    void endLocationScanning();

    Location getLatestLocation();

    boolean hasRecentLocation();

    /**
     * Asks the enabled providers for updates; scanning must have been started.
     */
    void requestLocationUpdates();

    void startLocationScanning();
}
