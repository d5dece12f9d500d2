/*
 * Turns metre distances and speed values into display strings through format resources. It
 * switches to miles whenever TerminalSettings says so and rereads that setting on every call.
 */
package com.quanenor.terminal.util;

import android.content.Context;

import com.quanenor.terminal.R;

public class DistanceFormatter {

    private static boolean useMiles() {
        return TerminalSettings.isDistanceInMiles();
    }

    /**
     * Input is in metres: 2500 becomes 2.5 km, or about 1.55 mi when miles are on. Anything over
     * 1000 km shows "-".
     */
    public static String formatDistance(Context context, double distance) {
        double kilometers = distance * 0.001;
        if (kilometers > 1000) return "-";

        if (useMiles()) {
            return String.format(context.getString(R.string.distance_format_miles),
                    kilometers * 0.621371192);
        } else {
            return String.format(context.getString(R.string.distance_format), kilometers);
        }
    }

    /**
     * Same conversion and 1000 km cap as formatDistance, with the two-decimal format resources.
     */
    public static String formatDistanceTwoDecimals(Context context, double distance) {
        double kilometers = distance * 0.001;
        if (kilometers > 1000) return "-";

        if (useMiles()) {
            return String.format(context.getString(R.string.distance_format_miles_two_decimal),
                    kilometers * 0.621371192);
        } else {
            return String.format(context.getString(R.string.distance_format_two_decimal), kilometers);
        }
    }

    /**
     * Converts with the same mile factor and truncates to int, so 100 gives 62. There is no upper
     * cap as there is for distances.
     */
    public static String formatSpeed(Context context, int speed) {
        if (useMiles()) {
            return String.format(context.getString(R.string.speed_in_miles), (int) (speed * 0.621371192));
        } else {
            return String.format(context.getString(R.string.speed), speed);
        }
    }
}
