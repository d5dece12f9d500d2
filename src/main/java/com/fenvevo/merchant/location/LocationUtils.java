package com.fenvevo.merchant.location;

import com.fenvevo.merchant.CoreState;

/**
 * The app's LocationManager (from CoreState's scope) for callers without an injected one.
 */
public class LocationUtils {

    private LocationUtils() {
    }

    private static LocationManager getLocationManager() {
        return CoreState.Instance().get(LocationManager.class);
    }

    public static boolean isLocationAvailable() {
        return getLocationManager().hasRecentLocation();
    }

    public static boolean isLocationEnabled() {
        return getLocationManager().areLocationServicesEnabled();
    }

    /**
     * Starts scanning, or asks for new updates when scanning already runs.
     */
    public static void requestLocationUpdates() {
        getLocationManager().startLocationScanning();
        getLocationManager().requestLocationUpdates();
    }
}
