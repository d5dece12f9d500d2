/*
 * Stand-in for MapLibre's com.mapbox.mapboxsdk.location.LocationComponent
 * (org.maplibre.gl:android-sdk 9.6.0 / android-plugin-annotation-v9 1.0.0, same com.mapbox.*
 * names), whose renderer needs native code that cannot load on the JVM: only the members the app
 * calls, keeping what it is given.
 */
package com.mapbox.mapboxsdk.location;

/** Keeps its settings; no location is tracked or drawn. */
public final class LocationComponent {

    private LocationComponentActivationOptions activationOptions;
    private boolean enabled;
    private int renderMode;

    public LocationComponent() {
    }

    public void activateLocationComponent(LocationComponentActivationOptions options) {
        activationOptions = options;
    }

    public void setLocationComponentEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }
}
