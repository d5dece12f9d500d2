package com.fenvevo.merchant.helpers;

import android.os.SystemClock;

import com.fenvevo.merchant.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import javax.inject.Inject;

/**
 * Reports to the back end how a reader session went (setup, firmware update or checkout): the key
 * names the session and its outcome, e.g. "pinplus#setup#success", and the report tells how long
 * it took. A session runs from start(), or else from the end of the previous report.
 */
public class ReaderQualityIndicatorEventHandler {
    private long mStartTime;

    @Inject
    public ReaderQualityIndicatorEventHandler() {
        start();
    }

    public void start() {
        mStartTime = SystemClock.elapsedRealtime();
    }

    public void finishAndSend(String key) {
        final JSONObject details = new JSONObject();
        try {
            details.put("identifier", "reader_quality_indicator");
            details.put("key", key);
            details.put("duration_ms", SystemClock.elapsedRealtime() - mStartTime);
        } catch (JSONException ignored) {
        }
        LogUtils.sendLogToBackend(details);
        start();
    }
}
