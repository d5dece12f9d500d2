/*
 * Stand-in for the Datecs chip and signature card reader device (the hardware can't be had here), with the test card of
 * the simulated PIN+ inserted. It sits on the Datecs SDK stand-in's audio jack (d.a.a.a.plug) and answers what the SDK
 * asks of it: no EMV kernel, its serial number and firmware version, the card read (holder, number, expiry; its card
 * data, the same BER-TLV as the PIN+ card read: 5A card number, 5F24 expiry YYMMDD, 5F20 holder; no encryption) and a
 * firmware image (its first four bytes are its version, which the reader then reports).
 */
package cardreader;

import java.util.Arrays;

import d.a.a.a;

public class SimulatedDatecsReader implements a.Device {
    /** The test card: a Visa test number, expiry 31 Dec 2029, holder. */
    private static final byte[] CARD = {0x5A, 8, 0x47, 0x61, 0x73, (byte) 0x90, 0x01, 0x01, 0x01, 0x19,
            0x5F, 0x24, 3, 0x29, 0x12, 0x31, 0x5F, 0x20, 9, 'T', 'E', 'S', 'T', ' ', 'C', 'A', 'R', 'D'};

    private byte[] mFirmwareVersion = {2, 0, 0, 0};

    @Override
    public boolean isEmvReader() {
        return false;
    }

    @Override
    public String getSerialNumber() {
        return "DTC000000017";
    }

    @Override
    public synchronized byte[] getFirmwareVersion() {
        return mFirmwareVersion.clone();
    }

    @Override
    public a.e_2 readCard() {
        a.e_2 card = new a.e_2();
        card.a = "TEST CARD";
        card.b = "4761739001010119";
        card.c = 12;
        card.d = 2029;
        card.e = CARD.clone();
        return card;
    }

    @Override
    public synchronized void loadFirmware(byte[] image) {
        mFirmwareVersion = Arrays.copyOf(image, 4);
    }
}
