/*
 * Opens the device camera, shows its preview in a frame layout, and hands preview frames to an ML
 * Kit barcode scanner created on first use. Pressing scan reattaches the preview callback, starts
 * the preview and begins an autofocus loop that refocuses one second after each focus completes,
 * for as long as autoFocusEnabled is true. A decoded value that passes the voucher checks is
 * returned to the caller as the voucherId extra with RESULT_OK, and cancel returns
 * RESULT_CANCELED. The camera is released in onPause and reopened with a new CameraPreview in
 * onResume, and the scanner is closed in onDestroy. The errorShown flag limits frame-error
 * messages to one per press of scan.
 */
package com.quanenor.terminal.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.others.CameraPreview;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.TerminalSettings;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public class VoucherScannerActivity extends FragmentActivity {

    /**
     * Null when Camera.open failed or after releaseCamera.
     */
    private Camera camera;
    private CameraPreview cameraPreview;
    private Handler handler;
    /**
     * Cleared by releaseCamera, so an autofocus runnable still pending in the handler does nothing
     * afterwards.
     */
    private boolean autoFocusEnabled = true;
    /**
     * Reset only by the scan button, so repeated bad frames produce one message per scan.
     */
    private boolean errorShown = false;
    private BarcodeScanner scanner;

    /**
     * Posted by autoFocusCallback one second after each focus. If autoFocus throws, for instance
     * on a null or released camera, the exception is swallowed and no further callback schedules
     * it again.
     */
    private final Runnable autoFocusRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (autoFocusEnabled) {
                    camera.autoFocus(autoFocusCallback);
                }
            } catch (Exception e) {
                // do nothing
            }
        }
    };

    /**
     * Camera.open() opens the first back-facing camera; it gives null when there is none, and a
     * failure to open is caught, so callers must handle null.
     */
    public static Camera openCamera() {
        Camera camera = null;
        try {
            camera = Camera.open();
        } catch (Exception e) {
            // do nothing
        }
        return camera;
    }

    /**
     * Autofocus is disabled and the preview callback detached before release, so no frame or focus
     * callback reaches a released camera.
     */
    private void releaseCamera() {
        if (camera != null) {
            autoFocusEnabled = false;
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * The scanner client is built once with every barcode format and then reused. process runs
     * asynchronously, and the listeners below fire later on success or failure.
     */
    private void decodeVoucher(InputImage image) {

        if (scanner == null) {
            BarcodeScannerOptions.Builder builder = new BarcodeScannerOptions.Builder();
            builder.setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS);
            scanner = BarcodeScanning.getClient(builder.build());
        }
        Task<List<Barcode>> result = scanner.process(image);

        // add listeners
        result.addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
            @Override
            public void onSuccess(List<Barcode> barcodes) {
                for (Barcode barcode : barcodes) {
                    String value = barcode.getRawValue();

                    String logMessage = "onSuccess: " + value;

                    try {
                        // validate
                        if (value != null) {

                            //constant search
                            final String searchStr = "\"type\":\"voucher\",\"id\":";
                            // For a payload such as {"type":"voucher","id":"1234567890123456"},
                            // the first occurrence of id plus 5 skips the five characters id":"
                            // and the next 16 characters are taken. Too short a payload makes
                            // substring throw, which the catch reports.
                            if (value.contains(searchStr)) {
                                int searchStrIndex = value.indexOf("id") + 5;
                                value = value.substring(searchStrIndex, searchStrIndex + 16);
                            }

                            // Without short codes, any length other than 16 is rejected. With
                            // short codes, for example 42 is padded to 15 characters with leading
                            // zeros and prefixed with 1, giving 1000000000000042.
                            if (!TerminalSettings.isShortVoucherCodeAllowed() && value.length() != 16)
                                throw new Exception();

                            if (TerminalSettings.isShortVoucherCodeAllowed() && value.length() != 16)
                                value = "1" + String.format("%15s", value).replace(' ', '0');

                            // Parsing as a long rejects non-digit characters through a
                            // NumberFormatException; a 16-digit value fits in a long.
                            Long.valueOf(value);

                            // return
                            Intent data = new Intent();
                            data.putExtra("voucherId", value);
                            setResult(RESULT_OK, data);
                            finish();
                        } else {
                            // A barcode with no raw value gets the same message as one that fails
                            // validation.
                            MyApplication.getInstance().showErrorRes(R.string.voucher_code_is_incorect);
                        }
                    } catch (Exception e) {
                        MyApplication.getInstance().showErrorRes(R.string.voucher_code_is_incorect);
                    }
                }
            }
        });

        // A failed scan of the frame shows the same voucher error.
        result.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                MyApplication.getInstance().showErrorRes(R.string.voucher_code_is_incorect);
            }
        });
    }

    /**
     * The callback's camera parameter shadows the field, so the null check refers to the camera
     * that delivered the frame.
     */
    final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {

            if (camera == null) {
                if (!errorShown)
                    MyApplication.getInstance().showErrorRes(R.string.configuration_qr_code_memory_missing);
                errorShown = true;
                return;
            }

            Camera.Parameters parameters = camera.getParameters();

            Camera.Size size = parameters.getPreviewSize();

            try {
                // Wraps the raw preview bytes with rotation 0 in the camera's preview format. A
                // format or size that InputImage does not accept throws, and the catch shows the
                // error once.
                InputImage image = InputImage.fromByteArray(
                        data,
                        size.width,
                        size.height,
                        0,
                        parameters.getPreviewFormat());

                if (image != null) {
                    decodeVoucher(image);
                } else {
                    if (!errorShown)
                        MyApplication.getInstance().showErrorRes(R.string.configuration_qr_code_memory_missing);
                    errorShown = true;
                }
            } catch (Exception e) {
                if (!errorShown)
                    MyApplication.getInstance().showErrorRes(R.string.configuration_qr_code_memory_missing);
                errorShown = true;
            }
        }
    };

    /**
     * Schedules the next focus one second later whether or not focusing succeeded, which keeps the
     * loop running.
     */
    final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            handler.postDelayed(autoFocusRunnable, 1000L);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_voucher_scanner);

        if (!AppPreferences.isDisableKeepScreenOn())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Created on the main thread, so the delayed autofocus runnables also run there.
        handler = new Handler();

        // May be null; CameraPreview receives whatever was opened, and the scan button checks for
        // null.
        camera = openCamera();

        cameraPreview = new CameraPreview(this, camera, previewCallback, autoFocusCallback);

        FrameLayout scanningLayout = (FrameLayout) findViewById(R.id.activity_configuration_scanner_camera_preview);

        scanningLayout.addView(cameraPreview);

        Button scanButton = (Button) findViewById(R.id.activity_configuration_scanner_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Attaches the frame callback, starts the preview and focusing, and then resets
                // errorShown so new failures are reported again.
                if (camera != null) {

                    camera.setPreviewCallback(previewCallback);
                    camera.startPreview();
                    autoFocusEnabled = true;
                    camera.autoFocus(autoFocusCallback);

                    errorShown = false;
                }
            }
        });

        Button closeButton = (Button) findViewById(R.id.activity_configuration_scanner_cancel);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling returns an empty intent with RESULT_CANCELED.
                Intent data = new Intent();
                setResult(RESULT_CANCELED, data);
                finish();
            }
        });

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing here frees the camera for other apps while this activity is paused; onResume
        // reopens it.
        releaseCamera();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The scanner client exists only if at least one frame was decoded, so it may be null
        // here.
        if (scanner != null) {
            scanner.close();
            scanner = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first onResume after onCreate finds the camera already open and keeps its preview.
        // After onPause, or a failed open, the camera is null, so it is reopened and a new preview
        // is added.
        if (camera == null) {
            camera = openCamera();
            FrameLayout scanningLayout = findViewById(R.id.activity_configuration_scanner_camera_preview);
            // The preview of the released camera is replaced, not stacked under the new one.
            scanningLayout.removeView(cameraPreview);
            cameraPreview = new CameraPreview(this, camera, previewCallback, autoFocusCallback);
            scanningLayout.addView(cameraPreview);
        }
    }
}
