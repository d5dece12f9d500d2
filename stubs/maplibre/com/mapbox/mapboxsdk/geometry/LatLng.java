/*
 * Stand-in for MapLibre's com.mapbox.mapboxsdk.geometry.LatLng (org.maplibre.gl:android-sdk), whose
 * AAR needs native code that cannot load on the JVM: the members the app calls, written from its callers.
 */
package com.mapbox.mapboxsdk.geometry;

public class LatLng {

    private final double latitude;
    private final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Great-circle distance in metres. */
    public double distanceTo(LatLng other) {
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(other.latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(other.longitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371008.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
