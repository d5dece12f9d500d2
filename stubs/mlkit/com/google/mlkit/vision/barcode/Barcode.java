/*
 * Stand-in for ML Kit's com.google.mlkit.vision.barcode.Barcode (com.google.mlkit:barcode-scanning
 * 16.1.1), whose detector needs native code that cannot load on the JVM: only the members the app
 * calls. Decoding is done by ZXing (com.google.zxing:core); the Task comes from the real Play
 * Tasks API (play-services-tasks).
 */
package com.google.mlkit.vision.barcode;

public class Barcode {

    public static final int FORMAT_ALL_FORMATS = 0;

    private final String rawValue;

    Barcode(String rawValue) {
        this.rawValue = rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }
}
