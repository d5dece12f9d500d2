/*
 * Stand-in for MapLibre's com.mapbox.mapboxsdk.maps.UiSettings (org.maplibre.gl:android-sdk 9.6.0
 * / android-plugin-annotation-v9 1.0.0, same com.mapbox.* names), whose renderer needs native code
 * that cannot load on the JVM: only the members the app calls, keeping what it is given.
 */
package com.mapbox.mapboxsdk.maps;

public final class UiSettings {

    private boolean attributionEnabled = true;
    private int attributionGravity;

    UiSettings() {
    }

    public void setAttributionEnabled(boolean enabled) {
        attributionEnabled = enabled;
    }

    public void setAttributionGravity(int gravity) {
        attributionGravity = gravity;
    }
}
