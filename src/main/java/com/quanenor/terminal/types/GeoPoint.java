/*
 * Holds a coordinate pair with a timestamp, and compares or measures the distance between two such
 * points.
 */
package com.quanenor.terminal.types;

import java.util.Date;

public class GeoPoint {
    public double latitude = 0;
    public double longitude = 0;
    public Date time;

    public GeoPoint(double lat, double lon, Date time) {
        this.latitude = lat;
        this.longitude = lon;
        this.time = time;
    }

    /**
     * Compares both coordinates with exact double equality and ignores time. A null point throws
     * NullPointerException.
     */
    public boolean isSamePosition(GeoPoint point) {
        return latitude == point.latitude && longitude == point.longitude;
    }

    /**
     * Great-circle distance to the given point in meters; 0 if any coordinate is unset.
     */
    public double distanceTo(GeoPoint point) {
        double distance = 0;

        // Any coordinate equal to exactly 0 counts as unset, so a point on the equator or the
        // prime meridian also yields 0.
        if (latitude == 0 || longitude == 0 || point.latitude == 0 || point.longitude == 0) {
            return 0;
        }

        if (latitude == point.latitude && longitude == point.longitude) {
            return 0;
        }

        double theta = longitude - point.longitude;
        double dist = Math.sin(toRadians(latitude)) * Math.sin(toRadians(point.latitude))
                + Math.cos(toRadians(latitude))
                * Math.cos(toRadians(point.latitude)) * Math.cos(toRadians(theta));

        // acos gives the central angle in radians, which is then converted to degrees. Each degree
        // becomes 60 nautical miles, then statute miles, kilometers and meters, so 1 degree of arc
        // gives about 111189 m.
        dist = Math.acos(dist);
        dist = toDegrees(dist);
        distance = dist * 60 * 1.1515;
        distance = distance * 1.609344;
        distance = distance * 1000;

        return distance;
    }

    private double toRadians(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private double toDegrees(double rad) {
        return (rad * 180.0 / Math.PI);
    }

    public GeoPoint() {

    }
}
