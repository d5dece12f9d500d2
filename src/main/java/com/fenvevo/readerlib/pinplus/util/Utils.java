package com.fenvevo.readerlib.pinplus.util;

import android.util.Pair;

import com.fenvevo.readerlib.model.PinPlusReaderError;

import java.util.ArrayList;
import java.util.List;

/**
 * The PIN+ frame. Both ways a frame starts with the count of the bytes after its header (two bytes,
 * big-endian) and its type: 0x01 plain, or 0x02 protected, which adds a sequence number byte to
 * the header. A two-byte command id follows the header, then the command's data; an answer repeats
 * the command id and puts a status byte (0x00 for OK, else a {@link PinPlusReaderError} code)
 * before its data. E.g. the power-off command 00 02 01 01 0E.
 */
public class Utils {

    public static final int FRAME_TYPE_PLAIN = 0x01;
    public static final int FRAME_TYPE_PROTECTED = 0x02;
    public static final int STATUS_OK = 0x00;

    private static final int HEADER_LENGTH_PLAIN = 3;
    private static final int HEADER_LENGTH_PROTECTED = 4;

    /**
     * A plain command frame.
     */
    public static byte[] buildCommand(int commandId, byte[] data) {
        int payloadLength = 2 + data.length;
        byte[] frame = new byte[HEADER_LENGTH_PLAIN + payloadLength];
        frame[0] = (byte) (payloadLength >> 8);
        frame[1] = (byte) payloadLength;
        frame[2] = (byte) FRAME_TYPE_PLAIN;
        frame[3] = (byte) (commandId >> 8);
        frame[4] = (byte) commandId;
        System.arraycopy(data, 0, frame, 5, data.length);
        return frame;
    }

    /**
     * A card is in the reader: the card status answer is OK and its first data byte is not zero.
     */
    public static boolean cardDetected(byte[] response, boolean protectedMode) {
        byte[] data = getData(response, protectedMode);
        return cardStatusOk(response, protectedMode) && data.length > 0 && data[0] != 0;
    }

    /**
     * The card command's answer has status OK, e.g. wait for card ended with a card inserted.
     */
    public static boolean cardStatusOk(byte[] response, boolean protectedMode) {
        return getStatus(response, protectedMode) == STATUS_OK;
    }

    public static int getCommandId(byte[] frame) {
        int offset = isProtectedFrame(frame) ? HEADER_LENGTH_PROTECTED : HEADER_LENGTH_PLAIN;
        return (unsignedByte(frame[offset]) << 8) | unsignedByte(frame[offset + 1]);
    }

    /**
     * The data of an answer, after its status byte; empty when it has none.
     */
    public static byte[] getData(byte[] response, boolean protectedMode) {
        int offset = headerLength(protectedMode) + 3;
        if (response == null || response.length <= offset) {
            return new byte[0];
        }
        byte[] data = new byte[response.length - offset];
        System.arraycopy(response, offset, data, 0, data.length);
        return data;
    }

    /**
     * The length of the whole frame at the start of the buffer, or -1 while its header is
     * incomplete.
     */
    public static int getFrameLength(byte[] buffer, int available) {
        if (available < HEADER_LENGTH_PLAIN) {
            return -1;
        }
        int payloadLength = (unsignedByte(buffer[0]) << 8) | unsignedByte(buffer[1]);
        return headerLength(buffer[2] == FRAME_TYPE_PROTECTED) + payloadLength;
    }

    /**
     * The status byte of an answer, or -1 when the answer is too short to hold one.
     */
    public static int getStatus(byte[] response, boolean protectedMode) {
        int offset = headerLength(protectedMode) + 2;
        if (response == null || response.length <= offset) {
            return -1;
        }
        return unsignedByte(response[offset]);
    }

    public static boolean isCommandStatusTimeout(byte[] response, boolean protectedMode) {
        return getStatus(response, protectedMode) == PinPlusReaderError.TIMEOUT.getErrorCode();
    }

    public static boolean isProtectedFrame(byte[] frame) {
        return frame.length > 2 && frame[2] == FRAME_TYPE_PROTECTED;
    }

    /**
     * Pairs each command with the timeout at its index; null where the list of timeouts is shorter.
     */
    public static List<Pair<String, Integer>> merge(List<String> commands, List<Integer> timeouts) {
        List<Pair<String, Integer>> merged = new ArrayList<>(commands.size());
        for (int i = 0; i < commands.size(); i++) {
            Integer timeout = timeouts != null && i < timeouts.size() ? timeouts.get(i) : null;
            merged.add(new Pair<>(commands.get(i), timeout));
        }
        return merged;
    }

    public static int unsignedByte(byte b) {
        return b & 0xFF;
    }

    private static int headerLength(boolean protectedMode) {
        return protectedMode ? HEADER_LENGTH_PROTECTED : HEADER_LENGTH_PLAIN;
    }
}
