package com.fenvevo.merchant.util;

import java.text.DateFormat;
import java.util.Locale;

/**
 * Date and time formats of the current locale, rebuilt when the configuration changes.
 */
public class TimeUtils {

    public static DateFormat sDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    public static DateFormat sTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

    public static void configChanged() {
        sDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        sTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
    }
}
