/*
 * Computes the centroid of a polygon from its ordered vertices using the shoelace formula,
 * treating latitude as x and longitude as y on a flat plane. The edge from the last vertex back to
 * the first is added separately, so the list should not repeat the first point at its end.
 */
package com.quanenor.terminal.util;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

public class PolygonCentroid {

    public static LatLng computeCentroid(List<LatLng> points) {
        double signedArea = 0.0;
        double cx = 0.0;
        double cy = 0.0;

        int i = 0;
        // For all edges except the closing one
        for (i = 0; i < points.size() - 1; i++) {
            LatLng p0 = points.get(i);
            LatLng p1 = points.get(i + 1);
            double x0 = p0.getLatitude();
            double y0 = p0.getLongitude();
            double x1 = p1.getLatitude();
            double y1 = p1.getLongitude();
            // Each cross product is twice the signed area of the triangle formed by the origin and
            // the edge. Summing them over all edges gives twice the polygon's signed area.
            signedArea += x0 * y1 - x1 * y0;
            cx += (x0 + x1) * (x0 * y1 - x1 * y0);
            cy += (y0 + y1) * (x0 * y1 - x1 * y0);
        }
        // Closing edge from the last vertex back to the first
        LatLng p0 = points.get(points.size() - 1);
        LatLng p1 = points.get(0);
        double x0 = p0.getLatitude();
        double y0 = p0.getLongitude();
        double x1 = p1.getLatitude();
        double y1 = p1.getLongitude();
        signedArea += x0 * y1 - x1 * y0;
        // The sign of the area depends on the winding direction, and it cancels in the divisions
        // below. Vertices that enclose no area make these divisions by zero, and an empty list
        // fails at the get call above.
        signedArea *= 0.5;
        cx += (x0 + x1) * (x0 * y1 - x1 * y0);
        cy += (y0 + y1) * (x0 * y1 - x1 * y0);
        // For example, the square (0,0), (0,2), (2,2), (2,0) gives a signed area of -4 and cx = cy
        // = -24. Each coordinate is then -24 / -24 = 1, so the centroid is (1,1).
        double x = cx / (6.0 * signedArea);
        double y = cy / (6.0 * signedArea);
        LatLng center = new LatLng(x, y);
        return center;
    }

}
