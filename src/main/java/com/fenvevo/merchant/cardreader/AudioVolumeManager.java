package com.fenvevo.merchant.cardreader;

import android.content.Context;
import android.media.AudioManager;

/**
 * Volume of the music stream, which carries the signal to a reader on the audio jack. setMaxVolume
 * keeps the user's volume so that restoreVolumeSetting can put it back.
 */
public class AudioVolumeManager {
    private static final int STREAM = AudioManager.STREAM_MUSIC;

    private final AudioManager mAudioManager;
    /**
     * The volume before setMaxVolume, or -1 when there is none to restore.
     */
    private int mSavedVolume = -1;

    public AudioVolumeManager(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public int getCurrentVolume() {
        return mAudioManager.getStreamVolume(STREAM);
    }

    public int getMaxVolume() {
        return mAudioManager.getStreamMaxVolume(STREAM);
    }

    public boolean isMaxVolume() {
        return getCurrentVolume() == getMaxVolume();
    }

    public void restoreVolumeSetting() {
        if (mSavedVolume >= 0) {
            mAudioManager.setStreamVolume(STREAM, mSavedVolume, 0);
            mSavedVolume = -1;
        }
    }

    public void setMaxVolume() {
        if (mSavedVolume < 0) {
            mSavedVolume = getCurrentVolume();
        }
        mAudioManager.setStreamVolume(STREAM, getMaxVolume(), 0);
    }
}
