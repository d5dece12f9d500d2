/*
 * Takes one photo when started, uploads it and then stops itself. start launches the service only
 * while the camera-in-panic-button setting is on. On success, PictureUploadTask sends the file; a
 * non-empty returned link deletes the cached file and is broadcast through TerminalBroadcaster.
 * Both capture outcomes record the end offset in TaxiState before stopping. The early exit for a
 * recently changed state stops without recording it.
 */
package com.quanenor.terminal.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.util.DateUtils;
import com.quanenor.terminal.util.TerminalSettings;

import app.broadcast.TerminalBroadcaster;
import app.photo.camera.PhotoCapture;
import app.server.PictureUploadTask;
import app.session.TaxiState;

public class TakePictureService extends Service {

	public static void start(Context context) {
		if (TerminalSettings.isCameraInPanicButtonEnabled())
			context.startService(new Intent(context, TakePictureService.class));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void takePicture(){
		if (TerminalSettings.isRecentlyChangedState()) {
			TakePictureService.this.stopSelf();
			return;
		}

		PhotoCapture.getInstance().takePicture(new PhotoCapture.PhotoCaptureListener() {
			@Override
			public void onSuccess(final String path) {
				TaxiState.instance.setEndOffset(DateUtils.uptimeSeconds());

				// upload the picture
				new PictureUploadTask(path, new PictureUploadTask.PictureUploadListener() {
					@Override
					public void onStart() {
					}

					@Override
					public void onFinished(String link) {
						// remove uploaded pictures from cache
						if (link != null && !link.equals("")) {
							PhotoCapture.getInstance().deleteFile(path);
							new TerminalBroadcaster(MyApplication.getInstance().getApplicationContext()).notifyPictureTaken(link, false);
						}
						TakePictureService.this.stopSelf();
					}
				}).execute();
			}

			@Override
			public void onFailure() {
				TaxiState.instance.setEndOffset(DateUtils.uptimeSeconds());
				TakePictureService.this.stopSelf();
			}
		});
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		takePicture();
		// With START_NOT_STICKY, the system does not restart the service if the process dies
		// before stopSelf, so the photo is not retried.
		return Service.START_NOT_STICKY;
	}
}
