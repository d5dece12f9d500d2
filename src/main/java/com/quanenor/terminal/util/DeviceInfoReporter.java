/*
 * Builds two GET requests to a remote licensing service and sends them through HttpUtil. The login
 * ping carries the licence number and the device's ANDROID_ID. The report carries the device name,
 * platform version, screen size, the root and hooking-tool results from MyApplication, and the
 * package list from TaxiAppFinder. Both methods read the licence from default shared preferences,
 * and failures inside their try blocks are printed and swallowed, so callers get no signal of
 * success.
 */
package com.quanenor.terminal.util;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.util.http.HttpUtil;

import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

public class DeviceInfoReporter {

    /**
     * Reads ANDROID_ID through the application's content resolver.
     */
    private static String getAndroidId() {
        return Settings.Secure.getString(MyApplication.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Avoids repeating the maker when the model already starts with it. Manufacturer "Maker" with
     * model "Maker 5" gives "Maker 5", and with model "5" gives "Maker 5". The prefix test is
     * case-sensitive.
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            String message = "getDeviceName" + model;
            return model;
        } else {
            String message = "getDeviceName" + manufacturer + " " + model;
            return manufacturer + " " + model;
        }
    }

    /**
     * Starts from DisplayMetrics, which can leave out system decorations, then tries to replace it
     * with the full physical size. Below JELLY_BEAN_MR1 it reflects on getRawWidth and
     * getRawHeight; from then on it uses getRealSize. If reflection fails, the metrics values
     * stay.
     */
    private static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        // raw size through hidden methods on older platforms
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                width  = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                height = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception ignored) {
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            try
            {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                width = realSize.x;
                height = realSize.y;
            }
            catch (Exception ignored) {
            }
        }

        String message = "Screen size: " + width + " " + height;
        Point point = new Point();
        point.x = width;
        point.y = height;
        return point;
    }

    /**
     * The licence preference is parsed outside the try. A missing value becomes 0, and a
     * non-numeric one throws NumberFormatException to the caller. The request's response is
     * ignored.
     */
    public static void sendLogin(Context context) {
        int licence = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("pref_key_licence", "0"));
        try {
            String urlTemplate = "https://service.vendor.example/service/terminal/login?hash=YOUR_SERVICE_HASH&license=%d&version=2&deviceId=%s";
            // Locale.US keeps %d in ASCII digits whatever the device locale.
            String url = String.format(Locale.US, urlTemplate,
                    licence,
                    URLEncoder.encode(getAndroidId(), "UTF-8"));
            new HttpUtil().getRequest(url, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the licence the same way as sendLogin. The screen-size and taxi-package lookups run
     * inside the try, so their failures are swallowed together with the request's.
     */
    public static void sendDeviceInfo(Context context) {
        int licence = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("pref_key_licence", "0"));
        try {
            Point screenSize = getScreenSize(context);
            List<String> taxiApps = TaxiAppFinder.findTaxiApps();

            String urlTemplate = "https://service.vendor.example/service/terminal/info?hash=YOUR_SERVICE_HASH" +
                                 "&license=%d&deviceName=%s&androidVersion=%s&androidRelease=%s" +
                                 "&screenWidth=%d&screenHeight=%d" +
                                 "&isRooted=%d&comment=%s" +
                                 "&taxiPackages=%s";

            // Root state is sent as 1 or 0. The taxi package names are joined with commas and then
            // URL-encoded as one value.
            String url = String.format(Locale.US, urlTemplate,
                    licence,
                    URLEncoder.encode(getDeviceName(), "UTF-8"),
                    URLEncoder.encode(String.valueOf(Build.VERSION.SDK_INT), "UTF-8"),
                    URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8"),

                    screenSize.x,
                    screenSize.y,

                    MyApplication.getInstance().isRooted() ? 1 : 0,
                    MyApplication.getInstance().detectHookingTool(),
                    URLEncoder.encode(StringUtils.joinIterable(",", taxiApps, false), "UTF-8")
                    );

            HttpUtil httpUtil = new HttpUtil();
            httpUtil.getRequest(url, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
