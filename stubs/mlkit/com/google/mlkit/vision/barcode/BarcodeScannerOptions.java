/*
 * Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScannerOptions
 * (com.google.mlkit:barcode-scanning 16.1.1), whose detector needs native code that cannot load on
 * the JVM: only the members the app calls. Decoding is done by ZXing (com.google.zxing:core); the
 * Task comes from the real Play Tasks API (play-services-tasks).
 */
package com.google.mlkit.vision.barcode;

/** The stand-in always looks for every format ZXing reads. */
public class BarcodeScannerOptions {

    private BarcodeScannerOptions() {
    }

    public static class Builder {

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions();
        }
    }
}
