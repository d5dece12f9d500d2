package com.fenvevo.readerlib.utils;

/**
 * Conversions between big-endian byte strings, numbers and hex text.
 */
public class HexUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * The bytes as an unsigned big-endian number, e.g. {0x9F, 0x02} gives 0x9F02.
     */
    public static int binaryBsToInt(byte[] bs) {
        return binaryBsToInt(bs, bs.length);
    }

    /**
     * The first length bytes (all of them when there are fewer) as a big-endian number, e.g.
     * {1, 2, 2, 8} gives 0x01020208.
     */
    public static int binaryBsToInt(byte[] bs, int length) {
        int result = 0;
        for (int i = 0; i < length && i < bs.length; i++) {
            result = (result << 8) | (bs[i] & 0xFF);
        }
        return result;
    }

    public static long binaryBsToLong(byte[] bs) {
        long result = 0;
        for (int i = 0; i < bs.length; i++) {
            result = (result << 8) | (bs[i] & 0xFF);
        }
        return result;
    }

    /**
     * Upper-case hex, two digits a byte, e.g. {0x01, 0xAB} gives "01AB".
     */
    public static String bsToString(byte[] bs) {
        char[] chars = new char[bs.length * 2];
        for (int i = 0; i < bs.length; i++) {
            chars[i * 2] = HEX_DIGITS[(bs[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = HEX_DIGITS[bs[i] & 0x0F];
        }
        return new String(chars);
    }

    /**
     * The number in as few big-endian bytes as hold it, at least one, e.g. 0x9F02 gives
     * {0x9F, 0x02} and 0 gives {0x00}. The inverse of binaryBsToInt.
     */
    public static byte[] intToBinaryBs(int value) {
        int length = 1;
        while (length < 4 && (value >>> (length * 8)) != 0) {
            length++;
        }
        byte[] bs = new byte[length];
        for (int i = 0; i < length; i++) {
            bs[length - 1 - i] = (byte) (value >>> (i * 8));
        }
        return bs;
    }
}
