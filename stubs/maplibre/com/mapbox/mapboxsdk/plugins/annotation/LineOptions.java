/*
 * Stand-in for MapLibre's com.mapbox.mapboxsdk.plugins.annotation.LineOptions
 * (org.maplibre.gl:android-sdk 9.6.0 / android-plugin-annotation-v9 1.0.0, same com.mapbox.*
 * names), whose renderer needs native code that cannot load on the JVM: only the members the app
 * calls, keeping what it is given.
 */
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

public class LineOptions {

    List<LatLng> latLngs;
    private String lineColor;
    private Float lineWidth;

    public LineOptions withLatLngs(List<LatLng> latLngs) {
        this.latLngs = latLngs;
        return this;
    }

    public LineOptions withLineColor(String lineColor) {
        this.lineColor = lineColor;
        return this;
    }

    public LineOptions withLineWidth(Float lineWidth) {
        this.lineWidth = lineWidth;
        return this;
    }
}
