/*
 * Reads the battery charge, and whether a network is connected and of what type, from system
 * services through the application context. Each call queries afresh and keeps no state.
 */
package com.quanenor.terminal.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.quanenor.terminal.app.MyApplication;

/**
 * Device status read through the application context.
 */
public class DeviceUtils {

    /**
     * Battery charge in percent, from the sticky ACTION_BATTERY_CHANGED intent; -1 when unknown.
     */
    public static int getBatteryLevel() {
        // A null receiver registers nothing and returns the last sticky battery intent, or null
        // when there is none.
        Intent intent = MyApplication.getAppContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null) {
            return -1;
        }
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return -1;
        }
        // Float division keeps the fraction before scaling: level 45 of scale 50 gives 0.9 × 100 =
        // 90. The cast truncates, so 199 of 200 gives 99.
        return (int) (((float) level / (float) scale) * 100.0f);
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * ConnectivityManager.TYPE_* of the active network, or -1 without one.
     */
    public static int getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // A network that exists but is not connected also yields -1.
        return info != null && info.isConnected() ? info.getType() : -1;
    }
}
