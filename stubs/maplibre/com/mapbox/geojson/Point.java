/*
 * Stand-in for com.mapbox.geojson.Point (com.mapbox.mapboxsdk:mapbox-sdk-geojson, which MapLibre
 * 9.6.0 brings along): only the members the app and the map stand-in use.
 */
package com.mapbox.geojson;

public final class Point implements Geometry {

    private final double longitude;
    private final double latitude;

    private Point(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public static Point fromLngLat(double longitude, double latitude) {
        return new Point(longitude, latitude);
    }

    public double longitude() {
        return longitude;
    }

    public double latitude() {
        return latitude;
    }

    @Override
    public String toString() {
        return "Point{coordinates=[" + longitude + ", " + latitude + "]}";
    }
}
