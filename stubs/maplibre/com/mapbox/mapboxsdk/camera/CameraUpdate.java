/*
 * Stand-in for MapLibre's com.mapbox.mapboxsdk.camera.CameraUpdate (org.maplibre.gl:android-sdk
 * 9.6.0 / android-plugin-annotation-v9 1.0.0, same com.mapbox.* names), whose renderer needs
 * native code that cannot load on the JVM: only the members the app calls, keeping what it is
 * given.
 */
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public interface CameraUpdate {
    CameraPosition getCameraPosition(MapboxMap mapboxMap);
}
