/*
 * Stand-in for MapLibre's com.mapbox.mapboxsdk.plugins.annotation.Line (org.maplibre.gl:android-
 * sdk 9.6.0 / android-plugin-annotation-v9 1.0.0, same com.mapbox.* names), whose renderer needs
 * native code that cannot load on the JVM: only the members the app calls, keeping what it is
 * given.
 */
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Line {

    final LineOptions options;
    private final LineString geometry;

    Line(LineOptions options) {
        this.options = options;
        List<Point> points = new ArrayList<>();
        for (LatLng latLng : options.latLngs) {
            points.add(Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude()));
        }
        geometry = LineString.fromLngLats(points);
    }

    public LineString getGeometry() {
        return geometry;
    }
}
