package com.fenvevo.merchant.Models;

import java.util.List;

/**
 * A firmware update for a reader: the files to load, in order.
 */
public class FirmwareInfo {

    List<FirmwareFile> firmwareFiles;

    public List<FirmwareFile> getFirmwareFiles() {
        return firmwareFiles;
    }
}
