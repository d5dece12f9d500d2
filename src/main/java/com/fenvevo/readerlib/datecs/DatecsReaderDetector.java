package com.fenvevo.readerlib.datecs;

import android.content.Context;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.Devices.AbstractDatecsReaderDevice;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.DatecsEmvChipReaderDevice;
import com.fenvevo.readerlib.Devices.DatecsTRRSChipReaderDevice;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.pinplus.util.PinPlusUtils;

import d.a.a.a;
import d.a.a.c_2;

/**
 * Finds which Datecs reader sits on the audio jack, with its serial number and firmware version. It
 * talks to the reader, so it runs off the main thread.
 */
public class DatecsReaderDetector {

    private final Context mContext;
    private final CardReaderManager mCardReaderManager;

    public DatecsReaderDetector(Context context, CardReaderManager cardReaderManager) {
        mContext = context;
        mCardReaderManager = cardReaderManager;
    }

    /**
     * The EMV reader or the chip and signature reader, or null when no reader answers.
     */
    public CardReaderDevice getConnectedDevice() {
        a reader = null;
        try {
            reader = c_2.a(mContext);
            reader.F();
            boolean isEmvReader = reader.isEmvReader();
            byte[] firmwareVersion = reader.getFirmwareVersion();
            CardReaderDeviceInfo deviceInfo = new CardReaderDeviceInfo(PinPlusUtils.getFirmwareVersionAsString(firmwareVersion),
                    PinPlusUtils.getFirmwareVersionInteger(firmwareVersion), reader.getSerialNumber());
            reader.E();
            AbstractDatecsReaderDevice device = isEmvReader
                    ? new DatecsEmvChipReaderDevice(mCardReaderManager) : new DatecsTRRSChipReaderDevice(mCardReaderManager);
            device.setDeviceInfo(deviceInfo);
            return device;
        } catch (Exception e) {
            Log.e("No Datecs reader found: ", e);
            return null;
        } finally {
            if (reader != null) {
                reader.o();
            }
        }
    }
}
