/*
 * Stand-in for the Datecs audio-jack card reader SDK's reader class, under the obfuscated names the
 * SDK copy calls (d.a.a.a; c_2.a(Context) hands it out, b is its exception). The reader device
 * can't be had here: powering on (F) always fails with b, as when no reader answers on the jack,
 * and every call that needs a powered reader does the same. Reading a firmware file (y) is plain
 * local work and is done.
 */
package d.a.a;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class a {

    /** b's code when no reader answers on the audio jack. */
    public static final int ERROR_NO_READER = 1;

    private boolean mPoweredOn;
    private boolean mReleased;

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
        throw new b("No reader answers on the audio jack", ERROR_NO_READER);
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
        throw new b("No card read", ERROR_NO_READER);
    }

    /**
     * Uploads a firmware image, reporting progress to the callback.
     */
    public void P(f_2 firmwareInformation, j_2 callback) throws b {
        checkPoweredOn();
    }

    /**
     * Whether the powered reader runs the EMV kernel.
     */
    public boolean isEmvReader() {
        return false;
    }

    /**
     * Sends one EMV-kernel message to the reader and returns its answer.
     */
    public byte[] transmit(byte[] message) throws b {
        checkPoweredOn();
        return new byte[0];
    }

    /**
     * The reader's answer to entering protected mode.
     */
    public byte[] enterProtectedMode() throws b {
        checkPoweredOn();
        return new byte[0];
    }

    /**
     * Waits for a card: 0 a card is inserted, 9 none came within the timeout.
     */
    public int waitForCard(int timeoutMs) throws b {
        checkPoweredOn();
        return 9;
    }

    private void checkNotReleased() throws b {
        if (mReleased) {
            throw new b("Reader already released", ERROR_NO_READER);
        }
    }

    private void checkPoweredOn() throws b {
        checkNotReleased();
        if (!mPoweredOn) {
            throw new b("Reader is not powered on", ERROR_NO_READER);
        }
    }
}
