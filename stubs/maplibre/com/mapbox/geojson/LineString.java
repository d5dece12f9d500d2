/*
 * Stand-in for com.mapbox.geojson.LineString (com.mapbox.mapboxsdk:mapbox-sdk-geojson, which
 * MapLibre 9.6.0 brings along): only the members the app and the map stand-in use.
 */
package com.mapbox.geojson;

import java.util.ArrayList;
import java.util.List;

public final class LineString implements Geometry {

    private final List<Point> coordinates;

    private LineString(List<Point> coordinates) {
        this.coordinates = coordinates;
    }

    public static LineString fromLngLats(List<Point> points) {
        return new LineString(new ArrayList<>(points));
    }

    public List<Point> coordinates() {
        return coordinates;
    }
}
