/*
 * Stand-in for MapLibre's com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
 * (org.maplibre.gl:android-sdk 9.6.0 / android-plugin-annotation-v9 1.0.0, same com.mapbox.*
 * names), whose renderer needs native code that cannot load on the JVM: only the members the app
 * calls, keeping what it is given.
 */
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.Style;

public class LocationComponentActivationOptions {

    private final Style style;
    private final LocationComponentOptions locationComponentOptions;

    LocationComponentActivationOptions(Style style, LocationComponentOptions locationComponentOptions) {
        this.style = style;
        this.locationComponentOptions = locationComponentOptions;
    }

    public static Builder builder(Context context, Style fullyLoadedMapStyle) {
        return new Builder(fullyLoadedMapStyle);
    }

    public static class Builder {

        private final Style style;
        private LocationComponentOptions locationComponentOptions;

        Builder(Style style) {
            this.style = style;
        }

        public Builder locationComponentOptions(LocationComponentOptions options) {
            locationComponentOptions = options;
            return this;
        }

        public LocationComponentActivationOptions build() {
            return new LocationComponentActivationOptions(style, locationComponentOptions);
        }
    }
}
