/*
 * Stand-in for libpd's PdPreferences (libpd can't be had here). The stand-in PdService takes its
 * audio settings from initAudio alone, so there are no stored audio preferences to set up.
 */
package org.puredata.android.service;

import android.content.Context;

public final class PdPreferences {

    private PdPreferences() {
    }

    public static void initPreferences(Context context) {
    }
}
