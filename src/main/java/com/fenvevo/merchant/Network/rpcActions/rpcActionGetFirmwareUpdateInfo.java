package com.fenvevo.merchant.Network.rpcActions;

import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

/**
 * Asks whether there is a firmware update for the reader; the reply's result lists the "firmware_files" to load,
 * empty when there is none.
 */
public class rpcActionGetFirmwareUpdateInfo extends rpcAction {

    public rpcActionGetFirmwareUpdateInfo(CardReaderDeviceInfo deviceInfo) {
        super("get_firmware_update_info");
        put("firmware_version", deviceInfo.getFirmwareVersion());
        put("firmware_version_int", deviceInfo.getFirmwareVersionInt());
        put("serial_number", deviceInfo.getSerialNumber());
    }
}
