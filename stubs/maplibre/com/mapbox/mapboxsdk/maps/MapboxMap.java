/*
 * Stand-in for MapLibre's com.mapbox.mapboxsdk.maps.MapboxMap (org.maplibre.gl:android-sdk 9.6.0 /
 * android-plugin-annotation-v9 1.0.0, same com.mapbox.* names), whose renderer needs native code
 * that cannot load on the JVM: only the members the app calls, keeping what it is given.
 */
package com.mapbox.mapboxsdk.maps;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;

import java.util.Collections;
import java.util.List;

public final class MapboxMap {

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final LocationComponent locationComponent = new LocationComponent();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private Style style;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
    }

    /** The style "loads" at once (its URI is only recorded); the callback comes on the main thread. */
    public void setStyle(Style.Builder builder, final Style.OnStyleLoaded callback) {
        final Style loaded = builder.build();
        style = loaded;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (style == loaded && !mapView.isDestroyed()) {
                callback.onStyleLoaded(loaded);
            }
        });
    }

    public Style getStyle() {
        return style;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    /** Moves at once; the duration is not animated. */
    public void animateCamera(CameraUpdate update, int durationMs) {
        cameraPosition = update.getCameraPosition(this);
    }

    /** Centre of the geometry's bounds, zoomed (512-px tiles, Web Mercator) to fit the view less the padding. */
    public CameraPosition getCameraForGeometry(Geometry geometry, int[] padding, double bearing, double tilt) {
        List<Point> points = geometry instanceof LineString ? ((LineString) geometry).coordinates()
                : Collections.singletonList((Point) geometry);
        if (points.isEmpty()) {
            return null;
        }
        double west = 180, east = -180, south = 90, north = -90;
        for (Point p : points) {
            west = Math.min(west, p.longitude());
            east = Math.max(east, p.longitude());
            south = Math.min(south, p.latitude());
            north = Math.max(north, p.latitude());
        }
        double width = Math.max(1, mapView.getWidth() - padding[0] - padding[2]);
        double height = Math.max(1, mapView.getHeight() - padding[1] - padding[3]);
        double spanX = (east - west) / 360.0;
        double spanY = Math.abs(mercatorY(north) - mercatorY(south));
        double zoom = Math.min(Math.log(width / 512.0 / Math.max(spanX, 1e-9)),
                Math.log(height / 512.0 / Math.max(spanY, 1e-9))) / Math.log(2);
        zoom = Math.max(0, Math.min(zoom, 22));
        return new CameraPosition(new LatLng((north + south) / 2, (west + east) / 2), zoom, tilt, bearing);
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
