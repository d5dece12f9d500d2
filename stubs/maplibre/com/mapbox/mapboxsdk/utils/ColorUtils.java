/*
 * Stand-in for MapLibre's com.mapbox.mapboxsdk.utils.ColorUtils (org.maplibre.gl:android-sdk 9.6.0
 * / android-plugin-annotation-v9 1.0.0, same com.mapbox.* names), whose renderer needs native code
 * that cannot load on the JVM: only the members the app calls, keeping what it is given.
 */
package com.mapbox.mapboxsdk.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ColorUtils {

    /** For example 0x80FF0000 gives "rgba(255, 0, 0, 0.502)". */
    public static String colorToRgbaString(int color) {
        String alpha = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US))
                .format(((color >> 24) & 0xFF) / 255.0f);
        return String.format(Locale.US, "rgba(%d, %d, %d, %s)", (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, alpha);
    }
}
