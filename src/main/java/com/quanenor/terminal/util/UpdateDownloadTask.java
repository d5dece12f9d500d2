/*
 * Downloads an APK from a URL into a fixed file and then starts the system installer for it. A
 * horizontal progress dialog is shown throughout. onPreExecute creates the dialog, and
 * doInBackground opens the connection (which sets the dialog's maximum), copies the stream while
 * publishing progress in thousands of bytes, and launches the install intent. onPostExecute
 * dismisses the dialog and reports a failure if there was one. The Cancel button cancels the task,
 * and onCancelled then reports a network failure instead.
 */
package com.quanenor.terminal.util;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.quanenor.terminal.R;
import com.quanenor.terminal.activity.MainActivity;
import com.quanenor.terminal.activity.dialogs.MessageDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class UpdateDownloadTask extends AsyncTask<String, Integer, String> {

	private final String downloadUrl;
	private final MainActivity activity;
	private final DialogInterface.OnShowListener showListener;
	private final DialogInterface.OnDismissListener dismissListener;
	/**
	 * Created in onPreExecute. openConnection2, the progress updates and both completion callbacks
	 * all depend on it existing.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Set on the background thread and read in onPostExecute to decide whether to show the failure
	 * dialog.
	 */
	private Boolean failed = false;



	public UpdateDownloadTask(MainActivity activity, String downloadUrl, DialogInterface.OnShowListener showListener, DialogInterface.OnDismissListener dismissListener) {

		this.activity = activity;
		this.downloadUrl = downloadUrl;
		this.showListener = showListener;
		this.dismissListener = dismissListener;
		
		
	}



	private void onCancelButtonClick(DialogInterface dialog, int which) {
		
		// Passing true may interrupt the download thread. AsyncTask then calls onCancelled instead
		// of onPostExecute.
		this.cancel(true);
	}



	/**
	 * The file name is fixed, so each download overwrites the previous APK.
	 */
	protected File getApkFile()
	{
		File appDir = this.activity.getQuanenorDirectory();
		appDir.mkdirs();
		File outputFile = new File(appDir, "t.apk");
		return outputFile;
	}


	@Override
	protected String doInBackground(String... sUrl) {

		try {
			File outputFile = getApkFile();
			
			HttpURLConnection c = this.openConnection2();
			
			if (c == null) {
				failed = true;
				return "";
			}

			boolean result = this.downloadTo(outputFile, c);
			if (!result) {
				failed = true;
				return "";
			}

			// After a cancel, the partly written file is left in place but no installer is
			// started.
			if (!isCancelled()) {
				Intent intent;
				Uri apkUri;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					// Adres w formacie content:// wymagany od N nie przyjmie file://
					apkUri = FileProvider.getUriForFile(activity, "com.quanenor.terminal.fileprovider", outputFile);

					intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
					intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

					List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
										
					for (ResolveInfo resolveInfo : resInfoList) {
						final String packageName = resolveInfo.activityInfo.packageName;
						activity.grantUriPermission(packageName, apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
				} else {
					intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
					intent.setDataAndType(Uri.fromFile(outputFile), "application/vnd.android.package-archive");
				}
				
				this.activity.startActivity(intent);

			}
		} catch (Exception e) {
			failed = true;
			e.getMessage();
			e.printStackTrace();

		}
		return "";
	}




	/**
	 * Copies the stream in 1024-byte chunks. Progress is published in units of 1000 bytes, so
	 * after 2,500,000 bytes the bar shows 2500. A cancel stops the loop but still returns true;
	 * only an I/O error returns false.
	 */
	protected boolean downloadTo(File outputFile, HttpURLConnection c) {
		try (FileOutputStream fos = new FileOutputStream(outputFile);
				InputStream is = c.getInputStream()) {

			long downloadedTotal = 0;
			byte[] buffer = new byte[1024];
			int len1 = 0;
			while ((len1 = is.read(buffer)) != -1) {
				downloadedTotal += len1;
				this.publishProgress((int) (downloadedTotal/(long)1000));
				fos.write(buffer, 0, len1);

				if (isCancelled()) {
					break;	
				}

			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}


	@Override
	protected void onPostExecute(String s) {


		// Dismissing the dialog also fires the caller's dismissListener.
		progressDialog.dismiss();
		
		if (failed) {			
			MessageDialog dialog = new MessageDialog(activity, activity.getString(R.string.update_title), activity.getString(R.string.update_fail_file));
			dialog.setCancelable(true);
			dialog.show();	
		}
	}



	@Override
	protected void onProgressUpdate(Integer... progress) {
		progressDialog.setProgress(progress[0] );
	}




	/**
	 * Publishes 0 first so the bar is reset before the connection opens. The maximum uses the same
	 * units of 1000 bytes: a content length of 5,000,000 gives 5000. An unknown length of -1 gives
	 * a maximum of 0. Any exception returns null, which doInBackground treats as a failure.
	 */
	protected HttpURLConnection openConnection2() {
		this.publishProgress(0);

		String info = "url: " + this.downloadUrl;

		try {
			URL url = new URL(this.downloadUrl);
			HttpURLConnection cc = (HttpURLConnection) url.openConnection();

			cc.setRequestMethod("GET");
			cc.setDoOutput(false);
			cc.connect();

			int repCode = cc.getContentLength();

			progressDialog.setMax(repCode / 1000);

			return cc;	

		} catch (Exception e) {		
			return null;	
		}
	}






	@Override
	protected void onCancelled() {

		// Shows the network failure message whatever the reason for the cancel.
		progressDialog.dismiss();

		MessageDialog dialog = new MessageDialog(activity, activity.getString(R.string.update_title), activity.getString(R.string.update_fail_network));
		dialog.setCancelable(true);
		dialog.show();	

	}




	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(activity.getString(R.string.update_title));
		progressDialog.setProgress(0);
		// The dialog cannot be cancelled by back or by an outside tap, so the Cancel button is the
		// only way for the user to stop the download.
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				activity.getString(R.string.cancel),
				(dialog, which) -> onCancelButtonClick(dialog, which));

		progressDialog.setOnShowListener(showListener);

		progressDialog.setOnDismissListener(dismissListener);

		progressDialog.show();
	}



}
