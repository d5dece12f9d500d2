/*
 * Stand-in for MapLibre's com.mapbox.mapboxsdk.location.modes.RenderMode (org.maplibre.gl:android-
 * sdk 9.6.0 / android-plugin-annotation-v9 1.0.0, same com.mapbox.* names), whose renderer needs
 * native code that cannot load on the JVM: only the members the app calls, keeping what it is
 * given.
 */
package com.mapbox.mapboxsdk.location.modes;

public final class RenderMode {

    /** The user's location with the device's compass bearing. */
    public static final int COMPASS = 0x00000004;

    private RenderMode() {
    }
}
