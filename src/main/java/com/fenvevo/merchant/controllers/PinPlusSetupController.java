/*
 * Connects to a PIN+ card reader over an audio cable or Bluetooth Smart, reads its device info and
 * posts PinPlusConnectionResultEvent. startDeviceScan resets state and registers listeners. For
 * Bluetooth it then scans through the discovery controller, which leads back into
 * onBtSmartDeviceSelected; for cable it goes straight to detection. onEvent walks the reader's
 * replies: ready, optional comm parameters for the Manchester library, device info, then the
 * result. One detection error earns a single retry, and on cable the retry switches audio library.
 * The next error reports failure, as does the 15-second cable timeout.
 */
package com.fenvevo.merchant.controllers;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.ManchesterPreferences;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderNotFoundEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderReadyEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderResponseEvent;
import com.fenvevo.merchant.cardreader.events.PinPlusDeviceInfoEvent;
import com.fenvevo.merchant.cardreader.events.SetCommParamsResultEvent;
import com.fenvevo.merchant.events.PinPlusConnectionResultEvent;
import com.fenvevo.merchant.events.PinPlusConnectionRetryEvent;
import com.fenvevo.merchant.events.PinPlusResultEvent.Result;
import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.helpers.ScannedPinPlusBluetoothDevice;
import com.fenvevo.merchant.legacyEvents.EventDispatcher;
import com.fenvevo.merchant.legacyEvents.kcEvent;
import com.fenvevo.merchant.location.LocationUtils;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;

import java.util.UUID;

import javax.inject.Inject;

public class PinPlusSetupController implements EventDispatcher.kcEventListener {


    /**
     * The first firmware version with Manchester audio support; older versions are legacy audio firmware
     */
    private static final int FIRST_MANCHESTER_AUDIO_FW_VERSION_INT = 16912136;
    /**
     * Armed only for PINPLUS_GMX over cable. When it elapses, the empty message reaches
     * handleMessage and reports FAILURE.
     */
    private static final long AUDIO_TOTAL_DETECTION_TIMEOUT_MS = 15000;
    /**
     * Tags every registration so rmvListener removes them together.
     */
    private final String mEventListenerKey = UUID.randomUUID().toString();

    @Inject
    protected ReaderLibManager mReaderLibManager;

    @Inject
    ReaderQualityIndicatorEventHandler mQualityEventHandler;

    // Whether the manual retry has been launched.
    private boolean mHasRetriedDetection;
    /**
     * Null until a Bluetooth device is picked. It is then false for PINPLUS_AIR and otherwise
     * follows the device's isPinPlusLite flag.
     */
    private Boolean mIsPinPlusLiteSelected;
    // Timeout to fail connection if needed.
    private final Handler mTimeoutHandler = new Handler() {
        // Only sent messages arrive here. The runnables posted in startCardReaderDetection run on
        // their own and do not report failure.
        @Override
        public void handleMessage(Message message) {
            reportFailure(Result.FAILURE);
        }
    };

    private ConnectionMode mConnectionMode;
    private ReaderType mReaderType;
    /**
     * Null until a device-info event parses, and reset to null at every startDeviceScan;
     * isDeviceFound relies on this.
     */
    private CardReaderDeviceInfo mCardReaderDeviceInfo;
    private PinPlusBTSmartDiscoveryController mPinPlusBTSmartDiscoveryController;
    public PinPlusReaderDevice mPinPlusReaderDevice;

    @Inject
    public PinPlusSetupController() {
        CoreState.Instance().inject(this);
    }

    private void finishQualityIndicatorEvent(Result result) {
        if (result.isSuccess()) {
            mQualityEventHandler.finishAndSend("pinplus#setup#success");
        } else {
            mQualityEventHandler.finishAndSend("pinplus#setup#failure");
        }
    }

    private boolean isDeviceFound() {
        return mCardReaderDeviceInfo != null;
    }

    /**
     * On cable the stored library preference is flipped first, so the retry uses the other audio
     * library. The first error posts a retry event, closes the quality event as a failure and
     * clears the timeout before detecting again. A second error resets the flag and reports
     * FAILURE.
     */
    private void onDetectionError() {
        Log.e("onDetectionError()");

        if (getConnectionMode() == ConnectionMode.CABLE) {
            // switch Manchester library
            boolean usingManchester = CoreState.Instance().getUserPreferences().getPinPlusUsesManchesterLib();
            CoreState.Instance().getUserPreferences().setPinPlusUsesManchesterLib(!usingManchester);
            new StringBuilder("Audio connecting failed, next try will be with ").append(usingManchester ? "ytlib" : "Manchester");
        }

        if (mHasRetriedDetection) {
            Log.e("Retried already, giving up");
            mHasRetriedDetection = false;
            reportFailure(Result.FAILURE);
        } else {
            reportRetry();
            mHasRetriedDetection = true;
            finishQualityIndicatorEvent(Result.FAILURE);
            mTimeoutHandler.removeCallbacksAndMessages(null);
            if (getConnectionMode() == ConnectionMode.CABLE) {
                // The cable retry goes through startDeviceScan, which re-registers listeners,
                // restarts the quality event and re-arms the timeout. The Bluetooth retry keeps
                // the current listeners.
                startDeviceScan(ReaderType.PINPLUS_GMX, ConnectionMode.CABLE, false);
            } else {
                startCardReaderDetection(getReaderType(), ConnectionMode.BLUETOOTH_SMART);
            }
        }
    }

    /**
     * Listeners are removed first so no late reader event can produce a second result. The retry
     * flag is reset so the next connection attempt gets its own retry.
     */
    private void reportConnectionResult(Result result, CardReaderDeviceInfo cardReaderDeviceInfo) {
        unRegisterListeners();
        mHasRetriedDetection = false;
        CoreState.getBus().post(new PinPlusConnectionResultEvent(result, cardReaderDeviceInfo));
        finishQualityIndicatorEvent(result);
    }

    /**
     * A failure always carries null device info. forgetDevice also unregisters the listeners.
     */
    private void reportFailure(Result result) {
        forgetDevice();
        reportConnectionResult(result, null);
    }

    private void reportRetry() {
        CoreState.getBus().post(new PinPlusConnectionRetryEvent());
    }

    /**
     * For GMX over cable, detection needs a plugged-in audio device; otherwise it reports
     * NO_AUDIO_DEVICE_CONNECTED. If one is plugged in, volume is set to maximum and the 15000 ms
     * timeout is armed. For PINPLUS_AIR, Bluetooth discovery runs for 1000 ms, is cancelled, and
     * detection starts 500 ms later. These runnables sit on mTimeoutHandler, so
     * unRegisterListeners cancels them.
     */
    private void startCardReaderDetection(final ReaderType readerType, final ConnectionMode mode) {
        if (readerType == ReaderType.PINPLUS_GMX && mode == ConnectionMode.CABLE) {
            CoreState.Instance().getUserPreferences().resetManchesterPreferences();
            if (!mReaderLibManager.isDevicePluggedIn()) {
                reportFailure(Result.NO_AUDIO_DEVICE_CONNECTED);
                return;
            } else {
                mReaderLibManager.setMaxVolume();
            }
            mTimeoutHandler.sendEmptyMessageDelayed(0, AUDIO_TOTAL_DETECTION_TIMEOUT_MS);
        }

        if (readerType == ReaderType.PINPLUS_AIR) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            bluetoothAdapter.startDiscovery();
            mTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    bluetoothAdapter.cancelDiscovery();
                    mTimeoutHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mReaderLibManager.detectCardReader(readerType, mode);
                        }
                    }, 500);
                }
            }, 1000);
        } else {
            mReaderLibManager.detectCardReader(readerType, mode);
        }
    }

    /**
     * If no discovery controller was set, there is no scan to stop, so the listener is told at
     * once.
     */
    public void abortBtScan(PinPlusBTSmartDiscoveryController.ScanAbortListener scanAbortListener) {
        if (mPinPlusBTSmartDiscoveryController != null) {
            PinPlusBTSmartDiscoveryController.abortScan(scanAbortListener);
        } else {
            scanAbortListener.onScanAborted();
        }
    }

    public void destroy() {
        unRegisterListeners();
    }

    public void forgetDevice() {
        unRegisterListeners();
        mReaderLibManager.forgetDevice();
        mPinPlusReaderDevice = null;
    }

    public CardReaderDeviceInfo getCardReaderDeviceInfo() {
        return mCardReaderDeviceInfo;
    }

    public ConnectionMode getConnectionMode() {
        return mConnectionMode;
    }

    public PinPlusBTSmartDiscoveryController getPinPlusBTSmartDiscoveryController() {
        return mPinPlusBTSmartDiscoveryController;
    }

    public ReaderType getReaderType() {
        return mReaderType;
    }

    /**
     * Needs device info to be present, since it reads the firmware version from
     * getCardReaderDeviceInfo.
     */
    public boolean isLegacyAudioFirmware() {
        return getCardReaderDeviceInfo().getFirmwareVersionInt() < FIRST_MANCHESTER_AUDIO_FW_VERSION_INT;
    }

    public Boolean isPinPlusLiteSelected() {
        return mIsPinPlusLiteSelected;
    }

    /**
     * The address and reader flags are stored under the Air or the GMX preferences. forgetDevice
     * unregisters the listeners, so registerListeners must come after it, before detection starts.
     */
    public void onBtSmartDeviceSelected(ScannedPinPlusBluetoothDevice device) {
        mIsPinPlusLiteSelected = false;
        if (getReaderType() == ReaderType.PINPLUS_AIR) {
            CoreState.Instance().getUserPreferences().setPinPlusAirBtSmartAddress(device.getAddress());
            CoreState.Instance().getUserPreferences().setPinPlusAirHasPinPad(device.isAirPin());
        } else {
            CoreState.Instance().getUserPreferences().setPinPlusGmxBtSmartAddress(device.getAddress());
            CoreState.Instance().getUserPreferences().setPinPlusIsWubleReader(device.isPinPlusWuble());
            CoreState.Instance().getUserPreferences().setPinPlusIsPinCSRReader(device.isPinPlusCSR());

            mIsPinPlusLiteSelected = device.isPinPlusLite();
            CoreState.Instance().getUserPreferences().setPinPlusIsPinLiteReader(mIsPinPlusLiteSelected);
        }
        CoreState.Instance().getUserPreferences().setPinPlusBluetoothDeviceName(getReaderType(), device.getName());
        forgetDevice();
        registerListeners();
        startCardReaderDetection(getReaderType(), ConnectionMode.BLUETOOTH_SMART);
    }

    @Override
    public void onEvent(kcEvent event) {
        String.format("PIN+ result received: %s", event);
        if (event instanceof CardReaderReadyEvent) {
            CardReaderDevice cardReaderDevice = ((CardReaderReadyEvent) event).getDevice();
            if (cardReaderDevice instanceof PinPlusReaderDevice) {
                mPinPlusReaderDevice = (PinPlusReaderDevice) cardReaderDevice;
                // The cable plus Manchester path sets comm parameters first, and the
                // SetCommParamsResultEvent handler then asks for device info. Every other path
                // asks for device info directly.
                if (mPinPlusReaderDevice.getConnectionMode() == ConnectionMode.CABLE && CoreState.Instance().getUserPreferences().getPinPlusUsesManchesterLib()) {
                    ManchesterPreferences manchesterPreferences = CoreState.Instance().getUserPreferences().getManchesterPreferences();
                    mPinPlusReaderDevice.setComParameters(30, manchesterPreferences.getRxDivider());
                } else {
                    mPinPlusReaderDevice.deviceInfo();
                }
            } else {
                Log.e("Not a PIN+ device");
                reportFailure(Result.FAILURE);
            }
        } else if (event instanceof PinPlusDeviceInfoEvent) {
            // Stored device info is what the later CardReaderResponseEvent branch checks to decide
            // between success and failure.
            try {
                mCardReaderDeviceInfo = mPinPlusReaderDevice.getDeviceInfo();
            } catch (PinPlusParseErrorException e) {
                // Exception means that we cannot parse the device info because of the protected mode
                Log.e("Error parsing device, probably in protected mode");
                reportFailure(Result.FAILURE);
                return;
            }
            // A GMX reader that is not "born" is told to show its default message. Its reply
            // arrives as CardReaderResponseEvent, and because device info is now set, that reply
            // reports success.
            if (CoreState.getReaderType() == ReaderType.PINPLUS_GMX) {
                if (mPinPlusReaderDevice.getPinPlusDeviceInfo().isBornDevice()) {
                    reportConnectionResult(Result.SUCCESS, mCardReaderDeviceInfo);
                } else {
                    mReaderLibManager.showDefaultMessageOnPinPlusDevice();
                }
            } else {
                reportConnectionResult(Result.SUCCESS, mCardReaderDeviceInfo);
            }
        } else if (event instanceof CardReaderResponseEvent) {
            if (isDeviceFound()) {
                unRegisterListeners();
                reportConnectionResult(Result.SUCCESS, mCardReaderDeviceInfo);
            } else {
                reportFailure(Result.FAILURE);
            }
        } else if (event instanceof SetCommParamsResultEvent) {
            mPinPlusReaderDevice.deviceInfo();
        } else if (event instanceof CardReaderErrorEvent) {
            // An error before any ready event has set the device fails at once, with no retry.
            if (mPinPlusReaderDevice == null) {
                Log.e("Unexpected event" + event);
                reportFailure(Result.FAILURE);
                return;
            }
            new StringBuilder("Error connecting to PIN+ device ").append(event.toString());
            onDetectionError();
        } else if (event instanceof CardReaderNotFoundEvent) {
            onDetectionError();
        } else {
            Log.e("Unknown event received " + event);
        }
    }

    @Override
    public void registerListeners() {
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderReadyEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderNotFoundEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderErrorEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, PinPlusDeviceInfoEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, SetCommParamsResultEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderResponseEvent.class);
    }

    public void setConnectionMode(ConnectionMode connectionMode) {
        mConnectionMode = connectionMode;
    }

    public void setPinPlusBTSmartDiscoveryController(PinPlusBTSmartDiscoveryController pinPlusBTSmartDiscoveryController) {
        mPinPlusBTSmartDiscoveryController = pinPlusBTSmartDiscoveryController;
    }

    public void setReaderType(ReaderType readerType) {
        mReaderType = readerType;
    }

    /**
     * Bluetooth Smart needs setPinPlusBTSmartDiscoveryController to have been called. On API 23
     * and up it also needs location to be enabled, otherwise it reports LOCATION_DISABLED.
     * skipScan goes straight to detection, and any mode other than BLUETOOTH_SMART or CABLE
     * throws.
     */
    public void startDeviceScan(final ReaderType readerType, final ConnectionMode connectionMode, final boolean skipScan) {
        new StringBuilder("startDeviceScan() ").append(connectionMode);

        // Clear the previous device and listeners
        mReaderLibManager.forgetDevice();
        // Clears every listener on the manager, not only this controller's, so earlier
        // registrations cannot receive this attempt's events.
        mReaderLibManager.clearListeners();

        registerListeners();

        mQualityEventHandler.start();

        mCardReaderDeviceInfo = null;

        if (skipScan) {
            startCardReaderDetection(readerType, connectionMode);
            return;
        }

        switch (connectionMode) {
            case BLUETOOTH_SMART:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!LocationUtils.isLocationEnabled()) {
                        reportFailure(Result.LOCATION_DISABLED);
                        break;
                    }
                }
                mPinPlusBTSmartDiscoveryController.startScan(readerType);
                break;
            case CABLE:
                startCardReaderDetection(readerType, connectionMode);
                break;
            default:
                throw new IllegalStateException("Unknown connection mode " + connectionMode);
        }
    }

    /**
     * Also cancels the detection timeout and any pending Bluetooth discovery steps, so every
     * result path stops them.
     */
    @Override
    public void unRegisterListeners() {
        mReaderLibManager.rmvListener(mEventListenerKey);
        // The detection timeout messages and pending discovery runnables are removed here.
        mTimeoutHandler.removeCallbacksAndMessages(null);
    }
}
