package com.fenvevo.readerlib.utils.tlv;

import com.fenvevo.readerlib.pinplus.model.PinPlusParseErrorException;

import java.util.Arrays;

/**
 * The BER rules for tags and lengths. A tag whose first byte has all five low bits set goes on
 * while its bytes have the top bit set; bit 6 of the first byte marks a constructed element. A
 * length below 0x80 is one byte, otherwise 0x80 plus the count of the big-endian bytes that follow.
 */
public class TlvBERHelper {

    public static byte[] getTag(byte[] bs, int offset) {
        int end = offset + 1;
        if ((bs[offset] & 0x1F) == 0x1F) {
            while (end < bs.length && (bs[end] & 0x80) != 0) {
                end++;
            }
            end++;
        }
        if (end > bs.length) {
            throw new PinPlusParseErrorException("Tag runs past the end", bs);
        }
        return Arrays.copyOfRange(bs, offset, end);
    }

    public static int getLength(byte[] bs, int offset) {
        if (offset >= bs.length) {
            throw new PinPlusParseErrorException("Length field missing", bs);
        }
        int first = bs[offset] & 0xFF;
        if (first < 0x80) {
            return first;
        }
        int count = first & 0x7F;
        if (count == 0 || count > 3 || offset + count >= bs.length) {
            throw new PinPlusParseErrorException("Bad length field", bs);
        }
        int length = 0;
        for (int i = 1; i <= count; i++) {
            length = (length << 8) | (bs[offset + i] & 0xFF);
        }
        return length;
    }

    public static int getLengthFieldLen(byte[] bs, int offset) {
        int first = bs[offset] & 0xFF;
        return first < 0x80 ? 1 : 1 + (first & 0x7F);
    }

    public static int getSerializedLengthLen(int length) {
        return serializeLength(length).length;
    }

    public static boolean isConstructed(byte tagFirstByte) {
        return (tagFirstByte & 0x20) != 0;
    }

    public static byte[] serializeLength(int length) {
        if (length < 0x80) {
            return new byte[]{(byte) length};
        }
        int count = 1;
        while ((length >>> (count * 8)) != 0) {
            count++;
        }
        byte[] bs = new byte[count + 1];
        bs[0] = (byte) (0x80 | count);
        for (int i = 0; i < count; i++) {
            bs[count - i] = (byte) (length >>> (i * 8));
        }
        return bs;
    }
}
