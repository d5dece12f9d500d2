/*
 * Stand-in for the Datecs chip and signature card reader device (the hardware can't be had here), with the test card of
 * the simulated PIN+ inserted. It sits on the Datecs SDK stand-in's audio jack (d.a.a.a.plug) and answers what the SDK
 * asks of it: whether it runs the EMV kernel, its serial number and firmware version, the card read (holder, number,
 * expiry; its card data, the same BER-TLV as the PIN+ card read: 5A card number, 5F24 expiry YYMMDD, 5F20 holder; no
 * encryption) and a firmware image (its first four bytes are its version, which the reader then reports). With the EMV
 * kernel it may start with no card (insertCard puts it in) and answers in the PIN+'s frames, as the back-end stand-in
 * (stubs/cardbackend) sends them: protected mode (entered), the card poll (0 a card is in, 9 none came within the
 * timeout) and the kernel's messages: the card read for the amount in protected mode. No PIN, no encryption.
 */
package cardreader;

import static cardreader.SimulatedPinPlus.CARD;
import static cardreader.SimulatedPinPlus.ENTER_PROTECTED_MODE;
import static cardreader.SimulatedPinPlus.NOT_ALLOWED;
import static cardreader.SimulatedPinPlus.OK;
import static cardreader.SimulatedPinPlus.READ_CARD;

import java.util.Arrays;

import d.a.a.a;

public class SimulatedDatecsReader implements a.Device {
    private byte[] mFirmwareVersion = {2, 0, 0, 0};
    private final boolean mEmvKernel;
    private boolean mCardInserted;
    private boolean mProtectedMode;

    /** The reader without the EMV kernel, the card inserted. */
    public SimulatedDatecsReader() {
        this(false, true);
    }

    /**
     * @param cardInserted whether the card is in; else insertCard puts it in later
     */
    public SimulatedDatecsReader(boolean emvKernel, boolean cardInserted) {
        mEmvKernel = emvKernel;
        mCardInserted = cardInserted;
    }

    /** Puts the card in; a poll waiting for it answers at once. */
    public synchronized void insertCard() {
        mCardInserted = true;
        notifyAll();
    }

    @Override
    public boolean isEmvReader() {
        return mEmvKernel;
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

    @Override
    public synchronized byte[] enterProtectedMode() {
        mProtectedMode = true;
        return SimulatedPinPlus.answer(false, 0, ENTER_PROTECTED_MODE, OK, new byte[0]);
    }

    @Override
    public synchronized int waitForCard(int timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (!mCardInserted && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return mCardInserted ? 0 : 9;
    }

    /** A protected frame; only the card read is known, answered with the card in protected mode while a card is in. */
    @Override
    public synchronized byte[] transmit(byte[] message) {
        boolean protectedFrame = message.length > 2 && message[2] == 2;
        int header = protectedFrame ? 4 : 3;
        if (message.length < header + 2) return new byte[0];
        int command = (message[header] & 0xFF) << 8 | (message[header + 1] & 0xFF);
        boolean read = protectedFrame && command == READ_CARD && mProtectedMode && mCardInserted;
        return SimulatedPinPlus.answer(protectedFrame, protectedFrame ? message[3] & 0xFF : 0, command, read ? OK : NOT_ALLOWED,
                read ? CARD.clone() : new byte[0]);
    }
}
