/*
 * Stand-in for libpd's audio service (the Pure Data engine and the device's audio path can't be
 * had here). Bound with bindService, it hands out itself through PdBinder; initAudio keeps the
 * audio settings, e() starts and f() stops the audio (obfuscated names, as the SDK copy calls
 * them). No sound is played or recorded.
 */
package org.puredata.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;

public class PdService extends Service {

    private final PdBinder mBinder = new PdBinder();
    private int mSampleRate;
    private boolean mAudioRunning;

    public class PdBinder extends Binder {
        public PdService getService() {
            return PdService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Negative channel counts and latency ask for the defaults.
     */
    public synchronized void initAudio(int sampleRate, int inChannels, int outChannels, float bufferSizeMillis)
            throws IOException {
        if (sampleRate <= 0) {
            throw new IOException("Bad sample rate: " + sampleRate);
        }
        mSampleRate = sampleRate;
    }

    /**
     * Starts the audio; initAudio must have run.
     */
    public synchronized void e() {
        if (mSampleRate == 0) {
            throw new IllegalStateException("Audio not initialised");
        }
        mAudioRunning = true;
    }

    /**
     * Stops the audio.
     */
    public synchronized void f() {
        mAudioRunning = false;
    }

    @Override
    public void onDestroy() {
        f();
        super.onDestroy();
    }
}
