/*
 * Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanner (com.google.mlkit:barcode-
 * scanning 16.1.1), whose detector needs native code that cannot load on the JVM: only the members
 * the app calls. Decoding is done by ZXing (com.google.zxing:core); the Task comes from the real
 * Play Tasks API (play-services-tasks).
 */
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public interface BarcodeScanner {
    Task<List<Barcode>> process(InputImage image);

    /** ZXing keeps nothing between calls, so there is nothing to release. */
    default void close() {
    }
}
