/*
 * Stand-in for the Datecs audio-jack card reader SDK's reader class, under the obfuscated names the
 * SDK copy calls (d.a.a.a; c_2.a(Context) hands it out, b is its exception). The reader device
 * can't be had here: it answers through the device plugged into the jack (plug; none by default).
 * With none, powering on (F) fails with b, as when no reader answers on the jack, and every call
 * that needs a powered reader does the same. A powered reader tells whether it runs the EMV kernel,
 * its serial number and firmware version, reads the inserted card (w) and takes a firmware image
 * (P), sent in blocks with the progress callback asked after each. A reader with the EMV kernel
 * enters protected mode, waits for a card and passes each message to its kernel (transmit); the
 * answers are the device's. Reading a firmware file (y) is plain local work and is done.
 */
package d.a.a;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class a {

    /** b's code when no reader answers on the audio jack. */
    public static final int ERROR_NO_READER = 1;

    private static final int FIRMWARE_BLOCK_SIZE = 1024;

    private static volatile Device sDevice;

    private boolean mPoweredOn;
    private boolean mReleased;

    /**
     * A reader device on the audio jack, as the SDK talks to it.
     */
    public interface Device {
        boolean isEmvReader();

        String getSerialNumber();

        /** The four numbers of the firmware it runs. */
        byte[] getFirmwareVersion();

        /** The inserted card. */
        e_2 readCard();

        /** A whole firmware image, all its blocks sent. */
        void loadFirmware(byte[] image);

        /** Its answer to entering protected mode. */
        byte[] enterProtectedMode();

        /** 0 when a card is in, 9 when none came within the timeout. */
        int waitForCard(int timeoutMs);

        /** Its EMV kernel's answer to one message. */
        byte[] transmit(byte[] message);
    }

    /**
     * Plugs a reader device into the jack (null unplugs it).
     */
    public static synchronized void plug(Device device) {
        sDevice = device;
    }

    a() {
    }

    /**
     * A firmware image as read from its file.
     */
    public static class f_2 {
        /** The image's bytes, sent to the reader as they are. */
        public byte[] e;
    }

    /**
     * A card read by the reader: a holder, b card number, c expiry month, d expiry year, e the
     * encrypted card data.
     */
    public static class e_2 {
        public String a;
        public String b;
        public int c;
        public int d;
        public byte[] e;
    }

    /**
     * Progress of a firmware upload, called per sent chunk; returning true aborts the upload.
     */
    public interface j_2 {
        boolean onDataSend(int numberOfSentBytes, int totalSize);
    }

    /**
     * Reads a firmware file into its image.
     */
    public static f_2 y(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        f_2 info = new f_2();
        info.e = out.toByteArray();
        return info;
    }

    /**
     * Powers the reader on.
     */
    public void F() throws b {
        checkNotReleased();
        if (sDevice == null) {
            throw new b("No reader answers on the audio jack", ERROR_NO_READER);
        }
        mPoweredOn = true;
    }

    /**
     * Powers the reader off.
     */
    public void E() throws b {
        mPoweredOn = false;
    }

    /**
     * Releases the audio jack; the object is not used again.
     */
    public void o() {
        mPoweredOn = false;
        mReleased = true;
    }

    /**
     * Reads the inserted card.
     */
    public e_2 w() throws b {
        checkPoweredOn();
        return sDevice.readCard();
    }

    /**
     * Uploads a firmware image, reporting progress to the callback.
     */
    public void P(f_2 firmwareInformation, j_2 callback) throws b {
        checkPoweredOn();
        byte[] image = firmwareInformation.e;
        for (int sent = 0; sent < image.length; ) {
            sent = Math.min(sent + FIRMWARE_BLOCK_SIZE, image.length);
            if (callback.onDataSend(sent, image.length)) {
                return;
            }
        }
        sDevice.loadFirmware(image);
    }

    /**
     * Whether the powered reader runs the EMV kernel.
     */
    public boolean isEmvReader() throws b {
        checkPoweredOn();
        return sDevice.isEmvReader();
    }

    public String getSerialNumber() throws b {
        checkPoweredOn();
        return sDevice.getSerialNumber();
    }

    /**
     * The four numbers of the powered reader's firmware.
     */
    public byte[] getFirmwareVersion() throws b {
        checkPoweredOn();
        return sDevice.getFirmwareVersion();
    }

    /**
     * Sends one EMV-kernel message to the reader and returns its answer.
     */
    public byte[] transmit(byte[] message) throws b {
        checkPoweredOn();
        return sDevice.transmit(message);
    }

    /**
     * The reader's answer to entering protected mode.
     */
    public byte[] enterProtectedMode() throws b {
        checkPoweredOn();
        return sDevice.enterProtectedMode();
    }

    /**
     * Waits for a card: 0 a card is inserted, 9 none came within the timeout.
     */
    public int waitForCard(int timeoutMs) throws b {
        checkPoweredOn();
        return sDevice.waitForCard(timeoutMs);
    }

    private void checkNotReleased() throws b {
        if (mReleased) {
            throw new b("Reader already released", ERROR_NO_READER);
        }
    }

    private void checkPoweredOn() throws b {
        checkNotReleased();
        if (!mPoweredOn || sDevice == null) {
            throw new b("Reader is not powered on", ERROR_NO_READER);
        }
    }
}
