/*
 * Application subclass that stores itself in a static field at creation, so static helpers can
 * reach the app context. It gathers app-wide helpers: long toasts posted to the main thread from
 * any thread, fonts loaded from assets on first use, phone and cash-register intents, and checks
 * of the device for root, hooking tools and mock locations. The visibility flag is written by
 * activityResumed and activityPaused and read back by isActivityVisible and isActive. initialize
 * sets up the speech engine at most once, and startConnection starts the connection service.
 */
package com.quanenor.terminal.app;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.quanenor.terminal.R;
import com.quanenor.terminal.service.ConnectionService;

import java.io.File;
import java.util.List;

import app.media.SpeechEngine;

/**
 * The application: holds the one instance that the static helpers of the app reach, the toasts
 * shown from any thread, the fonts, and the device checks reported to the server.
 */
public class MyApplication extends Application {

    /**
     * Set in onCreate; getAppContext throws NullPointerException if it is called before that.
     */
    private static MyApplication instance;
    /**
     * Holds the value last written by activityResumed or activityPaused; false until the first
     * resume.
     */
    private static boolean activityVisible;

    /**
     * Package names checked for installed hooking tools; getHookFramework looks only at the first
     * two, detectHookingTool at all four in order.
     */
    private static final String[] HOOKING_PACKAGES = {
            "de.robv.android.xposed.installer", "org.lsposed.manager", "com.saurik.substrate", "io.va.exposed"
    };

    /**
     * Bound to the main looper, so showToast can be called from background threads while the toast
     * is still made on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Typeface regularTypeface;
    private Typeface boldTypeface;
    /**
     * Guards initialize so that the speech engine is set up once per process.
     */
    private boolean initialized;

    @Override
    public void onCreate() {
        // Stored before super.onCreate, so the instance is already reachable during the rest of
        // startup.
        instance = this;
        super.onCreate();
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static boolean isActive() {
        return activityVisible;
    }

    public void initialize() {
        if (!initialized) {
            initialized = true;
            SpeechEngine.getInstance().init();
        }
    }

    /** Starts the connection to the dispatch server: ConnectionService runs in the foreground. */
    public void startConnection() {
        // ContextCompat uses startForegroundService on Android 8 and above and plain startService
        // below; the service is then expected to call startForeground promptly.
        ContextCompat.startForegroundService(this, new Intent(this, ConnectionService.class));
    }

    /**
     * Every show* method ends in showToast, so error, success, warning, info and notice messages
     * all look the same.
     */
    public void showError(String message) {
        showToast(message);
    }

    public void showErrorToast(String message) {
        showToast(message);
    }

    public void showErrorRes(int resId) {
        showToast(getString(resId));
    }

    public void showSuccessRes(int resId) {
        showToast(getString(resId));
    }

    public void showWarningRes(int resId) {
        showToast(getString(resId));
    }

    public void showInfo(String message) {
        showToast(message);
    }

    public void showInfoRes(int resId) {
        showToast(getString(resId));
    }

    public void showNotice(String message) {
        showToast(message);
    }

    public void showToast(int resId) {
        showToast(getString(resId));
    }

    public void showToast(final String message) {
        // The message is captured and shown later on the main thread, so this call returns before
        // the toast appears.
        handler.post(() -> Toast.makeText(MyApplication.this, message, Toast.LENGTH_LONG).show());
    }

    public Typeface getRegularTypeface() {
        // Loaded on first use and kept for later calls.
        if (regularTypeface == null) {
            regularTypeface = loadTypeface("fonts/Ubuntu-R.ttf");
        }
        return regularTypeface;
    }

    public Typeface getBoldTypeface() {
        if (boldTypeface == null) {
            boldTypeface = loadTypeface("fonts/Ubuntu-B.ttf");
        }
        return boldTypeface;
    }

    private Typeface loadTypeface(String path) {
        try {
            return Typeface.createFromAsset(getAssets(), path);
        } catch (RuntimeException e) {
            return Typeface.DEFAULT;
        }
    }

    /** The language of the spoken notifications: the app speaks Polish. */
    public String getTtsLocale() {
        return "pl";
    }

    /**
     * Calls the number. The second argument asks to hide the caller id, which the phone app does
     * with the #31# prefix.
     */
    public void dialPhone(String number, boolean hideMyNumber) {
        // The prefix is put before the number and the whole string is percent-encoded, so '#'
        // becomes "%23" and is not read as a URI fragment. ACTION_CALL needs the CALL_PHONE
        // permission; without it startActivity throws SecurityException, which is caught below.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode((hideMyNumber ? "#31#" : "") + number)));
        // Needed because an application context has no task of its own to start the activity in.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            showErrorRes(R.string.error);
        }
    }

    public void callPhoneNumber(String number, boolean hideMyNumber) {
        dialPhone(number, hideMyNumber);
    }

    /** Opens the cash-register app with the order, its price ("12,34") and the receipt text. */
    public void openCashRegister(String orderId, String price, String info) {
        // Implicit intent to another app, with all extras sent as strings. If no app handles the
        // action, a toast says the register is not installed.
        Intent intent = new Intent("com.quanenor.cashregister.OPEN");
        intent.putExtra("orderId", orderId);
        intent.putExtra("price", price);
        intent.putExtra("info", info);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showErrorRes(R.string.cash_register_not_installed);
        }
    }

    public boolean hasWazeInstalled() {
        return isInstalled("com.waze");
    }

    private boolean isInstalled(String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed; the
            // flag 0 asks for no extra data.
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isRooted() {
        // A build signed with test keys counts as rooted without any file check. Otherwise the
        // device counts as rooted if any of the listed su binary or superuser APK paths exists.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/app/Superuser.apk"}) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /** "xposed" when the Xposed framework is loaded or installed, else an empty string. */
    public String getHookFramework() {
        try {
            // Loading the bridge class through the system class loader succeeds only when the
            // framework class is present. Failing that, only the first two hooking packages are
            // checked.
            ClassLoader.getSystemClassLoader().loadClass("de.robv.android.xposed.XposedBridge");
            return "xposed";
        } catch (ClassNotFoundException e) {
            return isInstalled(HOOKING_PACKAGES[0]) || isInstalled(HOOKING_PACKAGES[1]) ? "xposed" : "";
        }
    }

    /** The package of an installed hooking tool, or an empty string. */
    public String detectHookingTool() {
        // Returns the first match in array order, so when several tools are installed only the
        // first one is reported.
        for (String packageName : HOOKING_PACKAGES) {
            if (isInstalled(packageName)) {
                return packageName;
            }
        }
        return "";
    }

    @SuppressWarnings("deprecation")
    public boolean isMockLocationEnabled() {
        // On API 23 and above this returns false without reading the setting. Below that, any
        // value other than "0", including a missing one, counts as enabled.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                && !"0".equals(Settings.Secure.getString(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION));
    }

    /** The label of another installed app that may set mock locations, or null. */
    public String findFakeGpsApp() {
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo app : apps) {
            // This app and system apps are skipped, so only user-installed apps are examined.
            if (app.packageName.equals(getPackageName()) || (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            try {
                // GET_PERMISSIONS fills requestedPermissions, which is null for an app that
                // requests none.
                PackageInfo info = pm.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS);
                if (info.requestedPermissions != null) {
                    for (String permission : info.requestedPermissions) {
                        if ("android.permission.ACCESS_MOCK_LOCATION".equals(permission)) {
                            // The first matching app ends the search, and its display label, not
                            // its package name, is returned.
                            return pm.getApplicationLabel(app).toString();
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // removed meanwhile
            }
        }
        return null;
    }
}
