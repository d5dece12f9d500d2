/*
 * Completes the binding started by YouTransactorAndroidLib.init. It stores the service on the
 * singleton, registers the singleton as the Pd receiver for "message-received", extracts and opens
 * the patch resource from the cache directory, then starts audio. A failure at either stage calls
 * cleanup.
 */
package com.fenvevo.readerlib.pinplus.comm;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.IBinder;

import com.fenvevo.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.puredata.android.service.PdService;
import org.puredata.core.PdBase;
import org.puredata.core.utils.IoUtils;

class YouTransactorServiceConnection implements ServiceConnection{

	/**
	 * This is the same singleton that created this connection in init.
	 */
	YouTransactorAndroidLib mYouTransactorAndroidLib = YouTransactorAndroidLib.getInstance();
	
	public void onServiceConnected(ComponentName name, IBinder service) {
		mYouTransactorAndroidLib.mPdService = ((PdService.PdBinder)service).getService();
		Resources res = mYouTransactorAndroidLib.mContext.getResources();
		File patchFile = null;
		try {
			PdBase.setReceiver(mYouTransactorAndroidLib);
			PdBase.subscribe("message-received");
			InputStream in = res.openRawResource(R.raw.a);
			patchFile = IoUtils.extractResource(in, "a.pd", mYouTransactorAndroidLib.mContext.getCacheDir());
			PdBase.openPatch(patchFile);
		} catch (IOException e) {
			e.printStackTrace();
			mYouTransactorAndroidLib.cleanup();
		} finally {
			if(patchFile != null && patchFile.exists()) {
				// Runs after openPatch has loaded the file or failed, so the extracted copy is
				// removed either way.
				patchFile.delete();
			}
		}
		// After an IOException, cleanup has already nulled mPdService, so audio setup is skipped.
		if(mYouTransactorAndroidLib.mPdService == null) {
			return;
		}
		
		try {
			// 44100 Hz sample rate.
			mYouTransactorAndroidLib.mPdService.initAudio(44100, -1, -1, -1.0f /* default latency */);
			mYouTransactorAndroidLib.startAudio();
		} catch (Exception e) {
			e.printStackTrace();
			mYouTransactorAndroidLib.cleanup();
		}
		
	}

	public void onServiceDisconnected(ComponentName name) {
	}
	
}
