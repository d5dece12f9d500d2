/*
 * Keeps one process-wide manager for the attached card reader, an optional Otto event bus and a
 * headset-jack plug listener. Init must run before getInstance returns anything, and destroy
 * unregisters the plug receiver before it drops the instance. attachDatecsDevice probes for a
 * reader on a background thread and hands the result to deviceAttached on the main thread.
 * attachPinPlusDevice builds its device directly. deviceAttached stores the device and notifies
 * the listener set with setOnDeviceAttachedListener.
 */
package com.fenvevo.readerlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.datecs.DatecsReaderDetector;
import com.fenvevo.readerlib.model.BackendLogEvent;
import com.fenvevo.readerlib.model.ReaderParameters;

import com.squareup.otto.Bus;

public class CardReaderManager {

    private static CardReaderManager sInstance;

    public static void Init(Context context) {
        Init(context, null);
    }

    public static void Init(Context context, Bus eventBus) {
        // Later calls are ignored, so the context and bus from the first call are kept.
        if (sInstance == null) {
            sInstance = new CardReaderManager(context, eventBus);
        }
    }

    public static void destroy() {
        if (sInstance != null) {
            // Passing null unregisters the headset receiver from the stored context before the
            // instance is dropped.
            sInstance.setOnTrrsStateChangeListener(null);
            sInstance = null;
        }
    }

    public static CardReaderManager getInstance() {
        return sInstance;
    }

    public interface OnDeviceAttachedListener {
        void onDeviceAttached(CardReaderDevice device);
    }

    private Context mContext;

    private CardReaderDevice mCardReaderDevice;
    private OnDeviceAttachedListener mDeviceAttachedListener;
    private final Bus mEventBus;
    private BroadcastReceiver mReceiver = null;
    private OnTrrsStateChangeListener mOnTrrsStateChangeListener = null;

    public interface OnTrrsStateChangeListener {
        void onTrrs_StateChanged(boolean plugged);
    }

    private CardReaderManager(Context context, Bus eventBus) {
        mContext = context;
        mEventBus = eventBus;
        if (mEventBus != null) {
            mEventBus.register(this);
        }
    }

    public void attachDatecsDevice() {
        class _DeviceConnectionThread extends AsyncTask<Void, Void, CardReaderDevice> {

            @Override
            protected CardReaderDevice doInBackground(Void... params) {
                // Detection runs off the main thread; onPostExecute then delivers whatever it
                // returns on the main thread.
                return new DatecsReaderDetector(getContext(), CardReaderManager.this).getConnectedDevice();
            }

            @Override
            protected void onPostExecute(CardReaderDevice cardReaderDevice) {
                deviceAttached(cardReaderDevice);
            }
        }
        new _DeviceConnectionThread().execute();
    }

    public void attachPinPlusDevice(ReaderParameters readerParameters) {
        // The device is stored before attachDevice is called, so getDevice already returns it
        // while attaching.
        mCardReaderDevice = new PinPlusReaderDevice(this, CardReaderDevice.DeviceId.ID_PINPLUS, readerParameters);
        mCardReaderDevice.setDeviceName("PIN+");
        ((PinPlusReaderDevice)mCardReaderDevice).attachDevice();
    }

    /**
     * Called by generic device connecting callback
     *
     * @param device
     */
    public void deviceAttached(CardReaderDevice device) {
        // Results that arrive after destroy are dropped. The attached listener must be set
        // beforehand, because it is called without a null check.
        if (sInstance == null) return;

        mCardReaderDevice = device;

        mDeviceAttachedListener.onDeviceAttached(device);
    }

    public Context getContext() {
        return mContext;
    }

    public CardReaderDevice getDevice() {
        return mCardReaderDevice;
    }

    public Bus getEventBus() {
        return mEventBus;
    }

    public OnTrrsStateChangeListener getOnTrrsStateChangeListener() {
        return mOnTrrsStateChangeListener;
    }

    public void logToBackend(final BackendLogEvent event) {
        if (mEventBus == null) return;
        // Events always reach the bus from the main thread: directly when the caller is already on
        // it, otherwise through a Handler on the main looper. Without a bus they are discarded.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            getEventBus().post(event);
        } else {
            new Handler(Looper.getMainLooper()).post(
                    new Runnable() {
                        @Override
                        public void run() {
                            getEventBus().post(event);
                        }
                    }
            );
        }
    }

    public void setOnDeviceAttachedListener(OnDeviceAttachedListener onDeviceAttachedListener) {
        mDeviceAttachedListener = onDeviceAttachedListener;
    }

    public void setOnTrrsStateChangeListener(OnTrrsStateChangeListener onTrrsStateChangeListener) {
        mOnTrrsStateChangeListener = onTrrsStateChangeListener;

        // The receiver is registered only for the first non-null listener. Later listeners just
        // replace the reference it reads, and null unregisters it.
        if (mReceiver == null && onTrrsStateChangeListener != null) {
            mReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    int state = intent.getExtras().getInt("state", 0);

                    // Reports true only when a headset with a microphone is plugged in; for
                    // example, state=1 with microphone=0 gives false.
                    boolean isPlugged = (state == 1);
                    boolean microphone = (intent.getExtras().getInt("microphone", 0) == 1);
                    if (mOnTrrsStateChangeListener != null) {
                        mOnTrrsStateChangeListener.onTrrs_StateChanged(isPlugged && microphone);
                    }
                }

            };
            mContext.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        } else if (mReceiver != null && onTrrsStateChangeListener == null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    public void stopDevice() {
        // The device is cleared after it is stopped, so a second call does nothing.
        if (mCardReaderDevice != null) {
            mCardReaderDevice.stop();
            mCardReaderDevice = null;
        }
    }



}
