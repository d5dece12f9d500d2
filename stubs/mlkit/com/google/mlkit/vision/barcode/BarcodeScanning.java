/*
 * Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanning (com.google.mlkit:barcode-
 * scanning 16.1.1), whose detector needs native code that cannot load on the JVM: only the members
 * the app calls. Decoding is done by ZXing (com.google.zxing:core); the Task comes from the real
 * Play Tasks API (play-services-tasks).
 */
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BarcodeScanning {

    private BarcodeScanning() {
    }

    /**
     * The client decodes at once on the calling thread: a task with no barcode (empty list) when
     * nothing is found, a failed task when decoding throws. Listeners run on the main thread.
     */
    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return image -> {
            try {
                return Tasks.forResult(decode(image));
            } catch (RuntimeException e) {
                return Tasks.forException(e);
            }
        };
    }

    /** Reads the luminance plane as it is, then turned 90° (ZXing's 1D readers need the bars across). */
    private static List<Barcode> decode(InputImage image) {
        byte[] data = image.getByteBuffer().array();
        int width = image.getWidth();
        int height = image.getHeight();
        String text = read(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));
        if (text == null) {
            byte[] turned = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    turned[x * height + (height - 1 - y)] = data[y * width + x];
                }
            }
            text = read(new PlanarYUVLuminanceSource(turned, height, width, 0, 0, height, width, false));
        }
        List<Barcode> barcodes = new ArrayList<>();
        if (text != null) {
            barcodes.add(new Barcode(text));
        }
        return barcodes;
    }

    private static String read(LuminanceSource source) {
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
