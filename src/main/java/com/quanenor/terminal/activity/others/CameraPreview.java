/*
 * Shows a live camera preview on a SurfaceView. The constructor registers the view as its holder's
 * callback, so surfaceCreated binds the camera to the surface and each surfaceChanged restarts the
 * preview. A restart stops any running preview, rotates the display 90 degrees, rebinds the
 * surface, installs the preview callback, starts the preview and requests one autofocus. The
 * Camera and both callbacks come from the caller and are kept for the view's lifetime; this class
 * neither opens nor releases the camera.
 */
package com.quanenor.terminal.activity.others;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private final SurfaceHolder holder;
    private final Camera camera;
    private final Camera.PreviewCallback previewCallback;
    private final Camera.AutoFocusCallback autoFocusCallback;

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCallback,
                         Camera.AutoFocusCallback autoFocusCallback) {
        super(context);
        this.camera = camera;
        this.previewCallback = previewCallback;
        this.autoFocusCallback = autoFocusCallback;

        // Install surface-created and surface-changed listeners to adjust camera
        holder = getHolder();
        holder.addCallback(this);
    }

    /**
     * Surface created listener to assign the camera to the surface holder.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            String message = "Error setting camera preview1: " + e.getMessage();
        } catch (Exception e) {
            String message = "Error setting camera preview2: " + e.getMessage();
        }
    }

    /**
     * Surface changed listener to rebind the camera.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Returns early while the holder has no surface, so none of the camera calls below run
        // against a missing surface.
        if (this.holder.getSurface() == null) {
            return;
        }

        // The running preview is stopped before it is reconfigured; a failure here, such as there
        // being no preview yet on the first change, is ignored so the restart below still runs.
        try {
            camera.stopPreview();
        } catch (Exception e) {
            // Ignored
        }

        // Order matters: orientation and surface are set before startPreview, and autoFocus comes
        // after it because focusing works only while previewing. Any exception skips the remaining
        // steps.
        try {
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(this.holder);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            camera.autoFocus(autoFocusCallback);
        } catch (Exception e) {
            String message = "Error starting camera preview: " + e.getMessage();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}
