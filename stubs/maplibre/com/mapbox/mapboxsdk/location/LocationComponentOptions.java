/*
 * Stand-in for MapLibre's com.mapbox.mapboxsdk.location.LocationComponentOptions
 * (org.maplibre.gl:android-sdk 9.6.0 / android-plugin-annotation-v9 1.0.0, same com.mapbox.*
 * names), whose renderer needs native code that cannot load on the JVM: only the members the app
 * calls, keeping what it is given.
 */
package com.mapbox.mapboxsdk.location;

import android.content.Context;

public class LocationComponentOptions {

    LocationComponentOptions() {
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static final class Builder {

        Builder() {
        }

        public LocationComponentOptions build() {
            return new LocationComponentOptions();
        }
    }
}
