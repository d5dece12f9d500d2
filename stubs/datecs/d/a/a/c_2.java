/*
 * Stand-in for the Datecs reader SDK's factory (obfuscated name d.a.a.c_2): a(Context) hands out
 * the reader on the audio jack, which answers through the device plugged there (see d.a.a.a).
 */
package d.a.a;

import android.content.Context;

public final class c_2 {

    private c_2() {
    }

    public static a a(Context context) {
        return new a();
    }
}
