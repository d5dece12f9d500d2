package com.fenvevo.merchant.Models;

import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

/**
 * Process-wide record of the last firmware update check: the reader it was made for and the
 * update found, or null when none is available. reset() forgets it, e.g. once the update is
 * loaded.
 */
public class FirmwareUpdateInfoModel {
    private static FirmwareUpdateInfoModel sInstance = null;

    private CardReaderDeviceInfo mDeviceInfo;
    private FirmwareInfo mFirmwareInfo;

    private FirmwareUpdateInfoModel() {
    }

    public static FirmwareUpdateInfoModel Instance() {
        if (sInstance == null)
            sInstance = new FirmwareUpdateInfoModel();

        return sInstance;
    }

    public static void reset() {
        sInstance = null;
    }

    public void setNoUpdateAvailable(CardReaderDeviceInfo deviceInfo) {
        updateFirmwareInfo(deviceInfo, null);
    }

    public void updateFirmwareInfo(CardReaderDeviceInfo deviceInfo, FirmwareInfo firmwareInfo) {
        mDeviceInfo = deviceInfo;
        mFirmwareInfo = firmwareInfo;
    }
}
