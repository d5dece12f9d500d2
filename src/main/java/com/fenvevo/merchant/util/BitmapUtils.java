package com.fenvevo.merchant.util;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.Map;

public class BitmapUtils {

    /**
     * Picks from images keyed by density name ("ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi") the one for
     * the screen's density; without that key, the nearest denser one, else the nearest less dense one. Null when the
     * map is null or holds none of these keys.
     */
    public static String getImageUrlForScreenConfiguration(Context context, Map<String, String> urlsByDensity) {
        if (urlsByDensity == null) {
            return null;
        }
        final String[] names = {"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};
        final int[] densities = {DisplayMetrics.DENSITY_LOW, DisplayMetrics.DENSITY_MEDIUM, DisplayMetrics.DENSITY_HIGH,
                DisplayMetrics.DENSITY_XHIGH, DisplayMetrics.DENSITY_XXHIGH, DisplayMetrics.DENSITY_XXXHIGH};
        final int density = context.getResources().getDisplayMetrics().densityDpi;

        int index = names.length - 1;
        for (int i = 0; i < densities.length; i++) {
            if (density <= densities[i]) {
                index = i;
                break;
            }
        }
        for (int i = index; i < names.length; i++) {
            if (urlsByDensity.get(names[i]) != null) {
                return urlsByDensity.get(names[i]);
            }
        }
        for (int i = index - 1; i >= 0; i--) {
            if (urlsByDensity.get(names[i]) != null) {
                return urlsByDensity.get(names[i]);
            }
        }
        return null;
    }
}
