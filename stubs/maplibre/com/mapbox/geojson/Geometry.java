/*
 * Stand-in for com.mapbox.geojson.Geometry (com.mapbox.mapboxsdk:mapbox-sdk-geojson, which
 * MapLibre 9.6.0 brings along): only the members the app and the map stand-in use.
 */
package com.mapbox.geojson;

public interface Geometry {
}
