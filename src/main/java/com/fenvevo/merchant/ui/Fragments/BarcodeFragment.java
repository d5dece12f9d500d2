/*
 * Connects a camera preview to an ML Kit barcode decoder, with the mScanning flag deciding whether
 * frames are decoded and results delivered. startScanning sets the flag and opens the camera if
 * the view already exists; otherwise onViewCreated opens it later. stopScanning and onDestroyView
 * release the camera, while the decoder lives until onDestroy. Each preview frame is decoded
 * asynchronously, and every value is checked with the listener before it is handed over.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.ui.Interfaces.BarcodeScanner;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;
import com.quanenor.terminal.activity.others.CameraPreview;

import java.util.List;

/**
 * Scans barcodes with the camera and shows its preview. The first valid result goes to the
 * listener; scanning then goes on until stopScanning.
 */
public class BarcodeFragment extends Fragment implements BarcodeScanner {

    private Listener mListener;
    private FrameLayout mPreviewContainer;
    private Camera mCamera;
    private boolean mScanning;

    /**
     * Built once with every barcode format enabled and kept across view recreations, so it is
     * closed in onDestroy rather than onDestroyView.
     */
    private final com.google.mlkit.vision.barcode.BarcodeScanner mDecoder = BarcodeScanning.getClient(
            new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS).build());

    private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Frames that arrive after stopScanning, or without a camera, are dropped before any
            // decoding work starts.
            if (!mScanning || camera == null) {
                return;
            }
            // Size and format are read from the camera on each frame so the raw bytes are read
            // with the dimensions of this buffer; rotation is passed as 0.
            final Camera.Parameters parameters = camera.getParameters();
            final Camera.Size size = parameters.getPreviewSize();
            final InputImage image = InputImage.fromByteArray(data, size.width, size.height, 0, parameters.getPreviewFormat());
            mDecoder.process(image).addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                @Override
                public void onSuccess(List<Barcode> barcodes) {
                    for (Barcode barcode : barcodes) {
                        final String value = barcode.getRawValue();
                        // mScanning is checked again because decoding finishes later, so a result
                        // that arrives after stopScanning is discarded. Values the listener
                        // rejects are skipped and the next barcode in the same frame is tried; at
                        // most one per frame reaches onResult.
                        if (mScanning && mListener != null && value != null && mListener.isValidResult(value)) {
                            mListener.onResult(value);
                            return;
                        }
                    }
                }
            });
        }
    };

    public static BarcodeFragment newInstance() {
        return new BarcodeFragment();
    }

    /**
     * Scanning needs the merchant's barcode scanner feature and a camera.
     */
    public static boolean isBarcodeScanningAvailable(Context context, UserModel userModel) {
        // Both must hold; FEATURE_CAMERA_ANY accepts a device with only a front or external
        // camera.
        return userModel.getBarcodeScannerFeatureSetting().isEnabled()
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The whole view is this container, and openCamera puts the preview into it.
        mPreviewContainer = new FrameLayout(getActivity());
        return mPreviewContainer;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // startScanning may come before the view exists, right after the fragment is added.
        if (mScanning) {
            openCamera();
        }
    }

    @Override
    public void onDestroyView() {
        // The camera is released while the container still exists, because releaseCamera also
        // empties it.
        releaseCamera();
        mPreviewContainer = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        mDecoder.close();
        super.onDestroy();
    }

    @Override
    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void startScanning() {
        mScanning = true;
        // Opens only once the view exists and no camera is open yet, so repeated calls never open
        // a second camera; before the view exists, onViewCreated does it.
        if (mPreviewContainer != null && mCamera == null) {
            openCamera();
        }
    }

    @Override
    public void stopScanning() {
        // The flag is cleared first so decode results still in flight are not delivered.
        mScanning = false;
        releaseCamera();
    }

    private void openCamera() {
        try {
            // Opens the first back-facing camera, returning null when there is none and throwing
            // when it cannot be opened.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            Log.e("Camera cannot be opened", e);
        }
        // On failure no preview is shown and mCamera stays null, so a later startScanning tries
        // again.
        if (mCamera == null) {
            return;
        }
        // Drops any older preview before the new one is added.
        mPreviewContainer.removeAllViews();
        mPreviewContainer.addView(new CameraPreview(getActivity(), mCamera, mPreviewCallback, null));
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // The callback is cleared before release so no further frames reach mPreviewCallback.
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
        // After onDestroyView the container is null, so a later stopScanning only releases the
        // camera.
        if (mPreviewContainer != null) {
            mPreviewContainer.removeAllViews();
        }
    }
}
