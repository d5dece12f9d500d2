/*
 * Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (com.google.mlkit:barcode-
 * scanning 16.1.1), whose detector needs native code that cannot load on the JVM: only the members
 * the app calls. Decoding is done by ZXing (com.google.zxing:core); the Task comes from the real
 * Play Tasks API (play-services-tasks).
 */
package com.google.mlkit.vision.common;

import java.nio.ByteBuffer;

public class InputImage {

    public static final int IMAGE_FORMAT_NV21 = 17;
    public static final int IMAGE_FORMAT_YV12 = 842094169;

    private final byte[] data;
    private final int width;
    private final int height;
    private final int rotationDegrees;
    private final int format;

    private InputImage(byte[] data, int width, int height, int rotationDegrees, int format) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
        this.format = format;
    }

    /** Camera frames in NV21 or YV12, whose first width × height bytes are the luminance plane. */
    public static InputImage fromByteArray(byte[] byteArray, int width, int height, int rotationDegrees, int format) {
        if (format != IMAGE_FORMAT_NV21 && format != IMAGE_FORMAT_YV12) {
            throw new IllegalArgumentException("Only IMAGE_FORMAT_NV21 and IMAGE_FORMAT_YV12 are supported");
        }
        return new InputImage(byteArray, width, height, rotationDegrees, format);
    }

    public ByteBuffer getByteBuffer() {
        return ByteBuffer.wrap(data);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    public int getFormat() {
        return format;
    }
}
