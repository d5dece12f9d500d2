package com.fenvevo.readerlib.Devices;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ChipSigReaderError;

/**
 * A Datecs reader on the TRRS audio jack. Subclasses run their commands on a reader thread, which
 * start and stop begin and end.
 */
public abstract class AbstractDatecsReaderDevice extends CardReaderDevice {

    protected final AudioPlugStateManager mAudioPlugStateManager;
    private CardReaderDeviceInfo mDeviceInfo;

    protected AbstractDatecsReaderDevice(CardReaderManager cardReaderManager, DeviceId deviceId) {
        super(cardReaderManager, deviceId);
        mAudioPlugStateManager = new AudioPlugStateManager(cardReaderManager.getContext());
    }

    /**
     * As the reader told it when it was found.
     */
    @Override
    public CardReaderDeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public void setDeviceInfo(CardReaderDeviceInfo deviceInfo) {
        mDeviceInfo = deviceInfo;
    }

    @Override
    public boolean isConnected() {
        return mAudioPlugStateManager.isTrrsConnected();
    }

    /**
     * Reports error 1 when no reader thread could start.
     */
    @Override
    public void start(OnCardReaderListener listener) {
        mListener = listener;
        mReaderState = ReaderState.STATE_STARTED;
        if (!startReaderThread()) {
            mReaderState = ReaderState.STATE_STOPPED;
            onCardReaderError(new ChipSigReaderError(1));
        }
    }

    /**
     * The thread is stopped while the device still counts as started, so its stop command is
     * queued.
     */
    @Override
    public void stop() {
        stopReaderThread();
        mReaderState = ReaderState.STATE_STOPPED;
    }

    protected abstract boolean startReaderThread();

    protected abstract boolean stopReaderThread();

    /**
     * Reads the plug state from the system's last headset broadcast: a TRRS plug is a headset
     * with a microphone.
     */
    public static class AudioPlugStateManager {

        private final Context mContext;

        AudioPlugStateManager(Context context) {
            mContext = context;
        }

        public boolean isTrrsConnected() {
            Intent intent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
            return intent != null
                    && intent.getIntExtra("state", 0) == 1
                    && intent.getIntExtra("microphone", 0) == 1;
        }
    }
}
