/*
 * Uploads a PIN+ reader's new firmware one file at a time, letting the reader reboot between
 * files. Call checkForFirmwareUpdate or setFirmwareInfo first, then startFirmwareDownload, then
 * startFirmwareUpload. Reader events reach onEvent: a prepare acknowledgement starts the binary
 * transfer and each block acknowledgement drives the file load controller. That controller reports
 * back through onFileLoadResult. On success the controller moves mCurrentFile to the next file,
 * forgets the device, marks the reader as rebooting and later polls its device info. The
 * device-info reply then either starts the next file or ends the run through handleResult, which
 * posts PinPlusFirmwareUpdateResultEvent on the bus.
 */
package com.fenvevo.merchant.controllers;

import android.os.Handler;
import android.os.Looper;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.FirmwareBytes;
import com.fenvevo.merchant.Models.FirmwareInfo;
import com.fenvevo.merchant.Models.FirmwareUpdateInfoModel;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderHotPluggedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderNotFoundEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderReadyEvent;
import com.fenvevo.merchant.cardreader.events.LoadFileResultEvent;
import com.fenvevo.merchant.cardreader.events.PinPlusDeviceInfoEvent;
import com.fenvevo.merchant.cardreader.events.PrepareFileLoadResultEvent;
import com.fenvevo.merchant.events.PinPlusFirmwareUpdateResultEvent;
import com.fenvevo.merchant.events.PinPlusResultEvent.Result;
import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.legacyEvents.EventDispatcher;
import com.fenvevo.merchant.legacyEvents.kcEvent;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

public class PinPlusFirmwareUpdateController implements PinPlusFirmwareFileLoadController.FirmwareFileLoadResultListener, EventDispatcher.kcEventListener {

    /**
     * Callback for checkForFirmwareUpdate, called after FirmwareUpdateInfoModel has been updated
     * for the device.
     */
    public interface OnFirmwareInfoResult {
        void onFirmwareUpdateFound(FirmwareInfo info);

        void onNoFirmwareUpdateFound();
    }

    public interface OnFirmwareDownloadResult {
        void onFirmwareDownloadFailed();

        void onFirmwareDownloadSucceeded();
    }

    /**
     * Upper bound on the reboot window. When it elapses, mRebootTimeoutRunnable clears
     * mIsRebooting, so a later disconnect or error event counts as a failure instead of triggering
     * a re-poll.
     */
    private static final long REBOOT_TIMEOUT_MS = 60000L;

    /**
     * A single random key tags every listener registration, so unRegisterListeners can drop all
     * seven with one rmvListener call.
     */
    private final String mEventListenerKey = UUID.randomUUID().toString();

    @Inject
    ReaderQualityIndicatorEventHandler mReaderQualityIndicatorEventHandler;

    private FirmwareDownloadController mFirmwareDownloadController;
    private FirmwareInfo mFirmwareInfo;
    /**
     * Index into the firmware file list of the file being uploaded. startFirmwareUpload resets it
     * to 0, and it only advances on a successful file load.
     */
    private int mCurrentFile;
    private ReaderLibManager mReaderLibManager;
    private final PinPlusFirmwareFileLoadController mPinPlusFirmwareFileLoadController;
    /**
     * True from a successful file load until the next device-info event, cleanup or the reboot
     * timeout. While it is true, hot-plug, error and not-found events are treated as the reboot
     * and cause a re-poll.
     */
    private boolean mIsRebooting;
    /**
     * Bound to the main looper, so the reboot timeout and delayed polls run on the main thread;
     * cleanup removes all of them at once.
     */
    private final Handler mHandler;
    private final Runnable mRebootTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // force end of rebooting
            mIsRebooting = false;
        }
    };

    /**
     * Injection runs first so mReaderQualityIndicatorEventHandler is set before any upload starts.
     */
    @Inject
    public PinPlusFirmwareUpdateController(ReaderLibManager readerLibManager) {
        CoreState.Instance().inject(this);
        mFirmwareDownloadController = new FirmwareDownloadController();
        mPinPlusFirmwareFileLoadController = new PinPlusFirmwareFileLoadController(this);
        mReaderLibManager = readerLibManager;
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * With 3 files, the third success leaves mCurrentFile at 3, so 3 < 3 fails and the run ends
     * with SUCCESS. Requires mFirmwareInfo to be set.
     */
    private void goToNextFile() {
        if (mCurrentFile < mFirmwareInfo.getFirmwareFiles().size()) {
            uploadNextFile();
        } else {
            handleResult(Result.SUCCESS);
        }
    }

    /**
     * Success resets the stored update info, while failure or cancellation powers the reader off.
     * cleanup runs before the bus post, so listeners and pending polls are gone before subscribers
     * react.
     */
    private void handleResult(Result result) {
        if (result == Result.SUCCESS) {
            FirmwareUpdateInfoModel.reset();
            mReaderQualityIndicatorEventHandler.finishAndSend("pinplus#firmware_update#success");
        } else {
            mReaderLibManager.powerOffPinPlusDevice();
            mReaderQualityIndicatorEventHandler.finishAndSend("pinplus#firmware_update#failure");
        }
        cleanup();
        CoreState.getBus().post(new PinPlusFirmwareUpdateResultEvent(result));
    }

    /**
     * If the link is up, the device is asked for its info, and the answer arrives as
     * PinPlusDeviceInfoEvent. Otherwise detection is restarted, and the resulting
     * CardReaderReadyEvent leads back here.
     */
    private void pollDeviceInfo() {
        if (mReaderLibManager.isReadyToTransmit()) {
            ((PinPlusReaderDevice) mReaderLibManager.getDevice()).deviceInfo();
        } else {
            mReaderLibManager.detectCardReader(CoreState.getReaderType(), CoreState.getConnectionMode());
        }
    }

    /**
     * Same pattern as pollDeviceInfo: a detection started here returns through
     * CardReaderReadyEvent, which polls device info and then resumes the upload through
     * goToNextFile.
     */
    private void uploadNextFile() {
        if (mReaderLibManager.isReadyToTransmit()) {
            mPinPlusFirmwareFileLoadController.uploadNextFile(mCurrentFile);
        } else {
            mReaderLibManager.detectCardReader(CoreState.getReaderType(), CoreState.getConnectionMode());
        }
    }

    /**
     * Goes through onFileLoadResult so the file load controller is cleaned up, and handleResult
     * then powers the reader off.
     */
    public void cancelFirmwareUpdate() {
        onFileLoadResult(Result.CANCELLED);
    }

    public void checkForFirmwareUpdate(final OnFirmwareInfoResult callback, final CardReaderDeviceInfo deviceInfo) {
        mFirmwareDownloadController.getFirmwareUpdateInfo(new FirmwareDownloadController.OnFirmwareInfoResult() {
            @Override
            public void onFirmwareUpdateFound(FirmwareInfo info) {
                FirmwareUpdateInfoModel.Instance().updateFirmwareInfo(deviceInfo, info);
                setFirmwareInfo(info);
                callback.onFirmwareUpdateFound(info);
            }

            @Override
            public void onNoFirmwareUpdateFound() {
                FirmwareUpdateInfoModel.Instance().setNoUpdateAvailable(deviceInfo);
                callback.onNoFirmwareUpdateFound();
            }
        }, deviceInfo);
    }

    /**
     * Cancels any download, clears both the reboot timeout and the pending poll, and detaches from
     * reader events.
     */
    public void cleanup() {
        mFirmwareDownloadController.cancelFirmwareDownload();
        mHandler.removeCallbacksAndMessages(null);
        mIsRebooting = false;
        unRegisterListeners();
    }

    public FirmwareInfo getFirmwareInfo() {
        return mFirmwareInfo;
    }

    public boolean isReadyToUpload() {
        return mPinPlusFirmwareFileLoadController.hasFirmwareBytes();
    }

    @Override
    public void onEvent(kcEvent event) {
        String.format("Event received: %s", event);
        // The previous device was forgotten after the last file, so the file load controller must
        // be pointed at the newly detected one.
        if (event instanceof CardReaderReadyEvent) {
            mPinPlusFirmwareFileLoadController.setPinPlusReaderDevice((PinPlusReaderDevice) mReaderLibManager.getDevice());
            pollDeviceInfo();
        } else if (event instanceof PinPlusDeviceInfoEvent) {
            mIsRebooting = false;
            goToNextFile();
        } else if (event instanceof PrepareFileLoadResultEvent) {
            mPinPlusFirmwareFileLoadController.uploadBinary(mCurrentFile);
        } else if (event instanceof LoadFileResultEvent) {
            mPinPlusFirmwareFileLoadController.onFileBlockLoaded();
        } else if (event instanceof CardReaderHotPluggedEvent) {
            // A disconnect while rebooting is expected, so the reader is polled again; at any
            // other time it aborts the update.
            if (mIsRebooting) {
                pollDeviceInfo();
            } else {
                Log.e("User removed device during firmware update: PluggedIn: " + ((CardReaderHotPluggedEvent) event).getPluggedIn());
                onFileLoadResult(Result.FAILURE);
            }
        } else if (event instanceof CardReaderErrorEvent || event instanceof CardReaderNotFoundEvent) {
            if (mIsRebooting) {
                pollDeviceInfo();
            } else {
                onFileLoadResult(Result.FAILURE);
            }
        }
    }

    @Override
    public void onFileLoadResult(Result result) {
        new StringBuilder("onFileLoadResult() ").append(result);
        // The per-file state is cleared on every outcome, before either branch runs.
        mPinPlusFirmwareFileLoadController.cleanup();
        if (result == Result.SUCCESS) {
            mCurrentFile++;
            long timeout = REBOOT_TIMEOUT_MS;
            // Re-armed for each file, so the 60000 ms window restarts after every successful file.
            mHandler.removeCallbacks(mRebootTimeoutRunnable);
            mHandler.postDelayed(mRebootTimeoutRunnable, timeout);

            // Dropping the device makes the next pollDeviceInfo find the link not ready and detect
            // the rebooted reader afresh.
            mReaderLibManager.forgetDevice();

            mIsRebooting = true;
            // The first poll waits 12000 ms for a PIN lite reader and 8000 ms for others, well
            // inside the 60000 ms reboot window.
            final int deviceFirmwareReloadTime = CoreState.isPinLite() ? 12000 : 8000;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pollDeviceInfo();
                }
            }, deviceFirmwareReloadTime);

        } else {
            // FAILURE or CANCELLED ends the whole run.
            handleResult(result);
        }
    }

    @Override
    public void registerListeners() {
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderReadyEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, PinPlusDeviceInfoEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, PrepareFileLoadResultEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, LoadFileResultEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderHotPluggedEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderErrorEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderNotFoundEvent.class);
    }

    public void setFirmwareInfo(FirmwareInfo firmwareInfo) {
        mFirmwareInfo = firmwareInfo;
    }

    public void setLoadFileBlockSize(int blockSize) {
        mPinPlusFirmwareFileLoadController.setLoadFileBlockSize(blockSize);
    }

    /**
     * Requires mFirmwareInfo to be set. The downloaded bytes are handed to the file load
     * controller before the caller is told the download succeeded.
     */
    public void startFirmwareDownload(final OnFirmwareDownloadResult callback) {
        mFirmwareDownloadController.startFirmwareDownload(new FirmwareDownloadController.OnFirmwareDownloadResult() {
            @Override
            public void onFirmwareDownloadFailed() {
                callback.onFirmwareDownloadFailed();
            }

            @Override
            public void onFirmwareDownloadSucceeded(List<FirmwareBytes> firmwareBytesList) {
                mPinPlusFirmwareFileLoadController.setFirmwareBytes(firmwareBytesList);
                callback.onFirmwareDownloadSucceeded();
            }
        }, mFirmwareInfo.getFirmwareFiles());
    }

    public void startFirmwareUpload() {
        mCurrentFile = 0;
        mReaderQualityIndicatorEventHandler.start();
        // Takes the device currently held by the reader manager and casts it, so a PIN+ device
        // must already be connected.
        mPinPlusFirmwareFileLoadController.setPinPlusReaderDevice((PinPlusReaderDevice) mReaderLibManager.getDevice());
        mPinPlusFirmwareFileLoadController.resetProgress();
        registerListeners();
        uploadNextFile();
    }

    @Override
    public void unRegisterListeners() {
        mReaderLibManager.rmvListener(mEventListenerKey);
    }
}
