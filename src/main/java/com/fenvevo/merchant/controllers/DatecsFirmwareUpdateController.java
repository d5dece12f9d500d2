package com.fenvevo.merchant.controllers;

import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.readerlib.Devices.DatecsTRRSChipReaderDevice;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

/**
 * Updates the firmware of the Datecs chip reader on the audio jack. The reader reports its
 * progress, which ReaderLibManager posts as FirmwareInfoReceivedEvent.
 */
public class DatecsFirmwareUpdateController {

    private final ReaderLibManager mReaderLibManager;

    @Inject
    public DatecsFirmwareUpdateController(ReaderLibManager readerLibManager) {
        mReaderLibManager = readerLibManager;
    }

    /**
     * Sends the firmware file to the reader. Returns false when no Datecs reader is connected or
     * the reader does not take the command.
     */
    public boolean startFirmwareUpdate(InputStream firmwareFile) throws IOException {
        if (!(mReaderLibManager.getDevice() instanceof DatecsTRRSChipReaderDevice)) {
            return false;
        }
        final DatecsTRRSChipReaderDevice device = (DatecsTRRSChipReaderDevice) mReaderLibManager.getDevice();
        return device.updateFirmware(device.getFirmwareFileInformation(firmwareFile));
    }

    public void stopFirmwareUpdate() {
        mReaderLibManager.stopFirmwareUpdate();
    }
}
