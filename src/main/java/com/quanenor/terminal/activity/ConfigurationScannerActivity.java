/*
 * Reads a configuration barcode from the camera preview and returns its parsed server settings to
 * the calling activity as result extras. onCreate opens the legacy Camera and wraps it in a
 * CameraPreview. Pressing scan attaches the preview callback and starts preview and autofocus;
 * after that each frame is turned into an ML Kit InputImage and passed to processBarcode. A value
 * whose parsed type is "config" finishes the activity with RESULT_OK and the settings as extras,
 * while cancel finishes with RESULT_CANCELED. Autofocus repeats once a second while previewing is
 * true, and the camera is released in onPause and reopened with a fresh preview view in onResume.
 */
package com.quanenor.terminal.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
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
import com.quanenor.terminal.util.ServerConfigParser;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public class ConfigurationScannerActivity extends FragmentActivity {
    /**
     * Kept so the listener callbacks can finish this activity.
     */
    private FragmentActivity activity;
    private Camera camera;
    private CameraPreview previewView;
    /**
     * Cleared by releaseCamera so a pending autofocus runnable does not touch a released camera.
     */
    private boolean previewing = true;
    /**
     * Set after the first frame error so that error message is shown at most once per activity
     * instance.
     */
    private boolean memoryErrorShown = false;
    private Handler handler;
    /**
     * Created lazily on the first frame in processBarcode and closed in onDestroy.
     */
    private BarcodeScanner barcodeScanner;

    /**
     * Returns an empty intent with RESULT_CANCELED so the caller can tell a cancel from a scan.
     */
    private void cancelScan() {
        setResult(Activity.RESULT_CANCELED, new Intent());
        activity.finish();
    }

    /**
     * Together with autoFocusCallback this forms a loop: each finished focus posts this runnable,
     * which focuses again only while previewing is still true.
     */
    private final Runnable autoFocusRunnable = new Runnable() {
        @Override
        public void run() {
            if (previewing) {
                camera.autoFocus(autoFocusCallback);
            }
        }
    };

    /**
     * Hands each preview frame to the QR code reading engine
     */
    final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        // Called by the camera when a new frame is available
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // A null camera, a null image and a conversion exception all end in the same
            // single-shown memory error.
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                Camera.Size size = parameters.getPreviewSize();

                try {
                    // Builds the image from the raw preview bytes using the current preview size
                    // and format, with zero rotation.
                    InputImage source = InputImage.fromByteArray(data, size.width, size.height, 0, parameters.getPreviewFormat());
                    if (source != null) {
                        processBarcode(source);
                    } else {
                        if (!memoryErrorShown) {
                            MyApplication.getInstance().showErrorRes(R.string.configuration_qr_code_memory_missing);
                        }
                        memoryErrorShown = true;
                    }
                } catch(Exception e) {
                    if (!memoryErrorShown) {
                        MyApplication.getInstance().showErrorRes(R.string.configuration_qr_code_memory_missing);
                    }
                    memoryErrorShown = true;
                }
            } else {
                if (!memoryErrorShown) {
                    MyApplication.getInstance().showErrorRes(R.string.configuration_qr_code_memory_missing);
                }
                memoryErrorShown = true;
            }
        }
    };

    // Mimic continuous auto-focusing
    final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Schedules the next focus one second after this one completes, whether or not it
            // succeeded.
            handler.postDelayed(autoFocusRunnable, 1000L);
        }
    };

    /**
     * Returns null when Camera.open throws, so every caller must cope with a null camera; the scan
     * button checks for it before use.
     */
    public static Camera openCamera() {
        Camera camera = null;

        try {
            camera = Camera.open();
        } catch (Exception e) {
        }

        return camera;
    }

    /**
     * Clears previewing first to stop the focus loop and detaches the frame callback before
     * release, so no frame reaches a released camera; nulling the field lets onResume reopen it.
     */
    private void releaseCamera() {
        if (camera != null) {
            previewing = false;
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Detection is asynchronous: the listeners below run after process completes, possibly while
     * later frames are still arriving.
     */
    private void processBarcode(InputImage source) {
        if (barcodeScanner == null) {
            BarcodeScannerOptions.Builder options = new BarcodeScannerOptions.Builder();
            options.setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS);
            barcodeScanner = BarcodeScanning.getClient(options.build());
        }
        Task<List<Barcode>> result = barcodeScanner.process(source);

        result.addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                    @Override
                    public void onSuccess(List<Barcode> barcodes) {
                        // Every barcode in the frame is tried; a valid one finishes the activity,
                        // and each invalid one shows the incorrect-code message.
                        for (Barcode barcode: barcodes) {
                            String barcodeResult = barcode.getRawValue();
                            String msg = "onSuccess: " + barcodeResult;

                            try {
                                ServerConfigParser.ServerConfig serverConfig  = new ServerConfigParser.ServerConfig();

                                ServerConfigParser.parse(barcodeResult, serverConfig);
                                // A type other than "config" is sent to the same catch as a parse
                                // failure; a null type also lands there because compareTo throws.
                                if (serverConfig.type.compareTo("config") != 0)
                                    throw new Exception();

                                // Return the scanned configuration to the caller
                                Intent returnIntent = new Intent();
                                // These extra keys are what the caller reads back from the result
                                // intent.
                                returnIntent.putExtra("server_ip", serverConfig.host);
                                returnIntent.putExtra("server_ip_backup", serverConfig.backupHost);
                                returnIntent.putExtra("port_number", serverConfig.port);
                                returnIntent.putExtra("licence", serverConfig.license);
                                returnIntent.putExtra("pin", serverConfig.pin);
                                returnIntent.putExtra("ws_address", serverConfig.websocketAddress);
                                returnIntent.putExtra("driver_login", serverConfig.driverLogin);
                                returnIntent.putExtra("driver_password", serverConfig.driverPassword);
                                // Finalize operation
                                setResult(RESULT_OK, returnIntent);
                                activity.finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                                MyApplication.getInstance().showErrorRes(R.string.configuration_qr_code_is_incorect);
                            }
                        }
                    }
                });
        // A detection failure reports the same message as an unparsable code.
        result.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                MyApplication.getInstance().showErrorRes(R.string.configuration_qr_code_is_incorect);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_configuration_scanner);
        //Disable Screen Off if option set
        if (!AppPreferences.isDisableKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // This handler drives the one-second autofocus loop.
        handler = new Handler();

        // May be null if the camera could not be opened; the preview is still created with it.
        camera = openCamera();
        previewView = new CameraPreview(this, camera, previewCallback, autoFocusCallback);
        FrameLayout previewContainer = findViewById(R.id.activity_configuration_scanner_camera_preview);
        previewContainer.addView(previewView);

        Button scanButton = findViewById(R.id.activity_configuration_scanner_scan);
        // Scanning starts only on this press: it attaches the frame callback, starts the preview
        // and kicks off the focus loop.
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (camera != null) {
                    camera.setPreviewCallback(previewCallback);
                    camera.startPreview();
                    previewing = true;
                    camera.autoFocus(autoFocusCallback);
                    // With the flag already set, frame errors after this press are not reported.
                    memoryErrorShown = true;
                }
            }
        });

        Button cancelButton = findViewById(R.id.activity_configuration_scanner_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelScan();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released on every pause so it is free while the activity is in the
        // background.
        releaseCamera();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the detector created in processBarcode; nulling it lets a later frame recreate
        // it.
        if (barcodeScanner != null) {
            barcodeScanner.close();
            barcodeScanner = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume after onCreate the camera is normally open already, so this only
        // runs after a pause released it or an earlier open failed.
        if (camera == null) {
            camera = openCamera();
            FrameLayout previewContainer = findViewById(R.id.activity_configuration_scanner_camera_preview);
            // The preview of the released camera is replaced, not stacked under the new one.
            previewContainer.removeView(previewView);
            previewView = new CameraPreview(this, camera, previewCallback, autoFocusCallback);
            previewContainer.addView(previewView);
        }
    }
}
