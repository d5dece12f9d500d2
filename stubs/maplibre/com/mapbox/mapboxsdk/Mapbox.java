/*
 * Stand-in for MapLibre's com.mapbox.mapboxsdk.Mapbox (org.maplibre.gl:android-sdk 9.6.0 /
 * android-plugin-annotation-v9 1.0.0, same com.mapbox.* names), whose renderer needs native code
 * that cannot load on the JVM: only the members the app calls, keeping what it is given.
 */
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {

    private static Mapbox instance;

    private final Context context;

    private Mapbox(Context context) {
        this.context = context;
    }

    public static synchronized Mapbox getInstance(Context context) {
        if (instance == null) {
            instance = new Mapbox(context.getApplicationContext());
        }
        return instance;
    }
}
