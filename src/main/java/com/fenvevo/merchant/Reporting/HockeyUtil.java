package com.fenvevo.merchant.Reporting;

import android.app.Activity;

import com.fenvevo.merchant.CoreState;

/**
 * The SDK's wrapper around HockeyApp's crash reports and update notifications. HockeyApp can't be
 * had here, so no update is ever known: the notification is offered only while updates are on
 * (CoreState.isHockeyUpdates(), always false), and then there is none to show.
 */
public final class HockeyUtil {

    private HockeyUtil() {
    }

    public static void showHockeyAppUpdateNofiticationIfApplicable(Activity activity) {
        if (!CoreState.isHockeyUpdates()) {
            return;
        }
        // Without HockeyApp's update service no newer version is known, so nothing is shown.
    }
}
