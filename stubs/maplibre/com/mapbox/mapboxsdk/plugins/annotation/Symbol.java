/*
 * Stand-in for MapLibre's com.mapbox.mapboxsdk.plugins.annotation.Symbol (org.maplibre.gl:android-
 * sdk 9.6.0 / android-plugin-annotation-v9 1.0.0, same com.mapbox.* names), whose renderer needs
 * native code that cannot load on the JVM: only the members the app calls, keeping what it is
 * given.
 */
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class Symbol {

    final SymbolOptions options;
    private Point geometry;

    Symbol(SymbolOptions options) {
        this.options = options;
        setLatLng(options.latLng);
    }

    public String getIconImage() {
        return options.iconImage;
    }

    public Point getGeometry() {
        return geometry;
    }

    public String getTextField() {
        return options.getTextField();
    }

    public void setLatLng(LatLng latLng) {
        geometry = Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude());
    }
}
