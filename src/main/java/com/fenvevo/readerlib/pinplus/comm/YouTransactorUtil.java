package com.fenvevo.readerlib.pinplus.comm;

class YouTransactorUtil {

	/**
	 * encodeBytes only ever emits '0' to '7'.
	 */
	protected static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
		'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * The 103 entries cover indices up to 'f' (102).
	 */
	private static byte[] HEX_DIGIT_VALUES = new byte[103];

	static {
		// Non-hex characters up to 'f' map to -1 so hexValue can reject them.
		for (int i = 0; i <= 'f'; i++) {
			HEX_DIGIT_VALUES[i] = (byte) -1;
		}
		for (int i = '0'; i <= '9'; i++) {
			HEX_DIGIT_VALUES[i] = (byte) (i - '0');
		}
		for (int i = 'A'; i <= 'F'; i++) {
			HEX_DIGIT_VALUES[i] = (byte) (i - 'A' + 10);
		}
		for (int i = 'a'; i <= 'f'; i++) {
			HEX_DIGIT_VALUES[i] = (byte) (i - 'a' + 10);
		}
	}


	/**
	 * Encode an array of bytes into an octal string
	 * 
	 * @param data
	 *            Buffer to encode
	 * @return Returns a String containing the encoded message
	 */
	static String encodeBytes(byte[] data) {

		// Each byte becomes three digits, least significant first: bits 0-2, bits 3-5, then bits
		// 6-7. For example, 0xC5 (197) gives "503". Empty input gives an empty string.
		char[] encodedHex = new char[data.length * 3];
		for (int i = 0; i < data.length; i++) {
			// convert the next byte to 3 octal digits (8^3 = 512)
			int c = data[i] & 0xff;
			encodedHex[i * 3] = HEX_DIGITS[c & 7];
			encodedHex[i * 3 + 1] = HEX_DIGITS[(c >> 3) & 7];
			encodedHex[i * 3 + 2] = HEX_DIGITS[(c >> 6) & 3];
		}

		return new String(encodedHex);
	}

	/**
	 * Decode the supplied octal-encoded string into a byte array.
	 * 
	 * @param data
	 *            The data to be converted into a byte array.
	 * @return The binary data that was encoded in base 8.
	 * @throws IllegalArgumentException
	 *             If given data is not octal encoded or if compute 
	 *             length is not a multiple of 3
	 */
	static byte[] decodeBase8(String data) {
		int length = data.length();
		if (length % 3 != 0) {
			throw new IllegalArgumentException(
					"data length must be a multiple of 3 [ size = " + length
					+ "] ");
		}

		byte[] decoded_data = new byte[length / 3];
		for (int i = 0, j = 0; j < length; i++, j += 3) {
			// This is the inverse of encodeBytes, and the masks keep each digit inside its bit
			// field. "503" gives 5 | 0<<3 | 3<<6 = 197.
			decoded_data[i] = (byte) ((hexValue(data.charAt(j)) & 7)
					| ((hexValue(data.charAt(j + 1)) << 3) & 0x38) | ((hexValue(data
					.charAt(j + 2)) << 6) & 0xC0));
		}

		return decoded_data;
	}

	/**
	 * Decode the supplied base4 (from YouTransactor) string into a byte array.
	 * 
	 * @param data
	 *            The data to be converted into a byte array.
	 * @return The binary data that was encoded in base 4.
	 * @throws IllegalArgumentException
	 *             If given data contains an invalid character or if compute 
	 *             length is not a multiple of 4
	 */
	static byte[] decodeBase4(String data) {
		
		int length = data.length();
		// Each byte takes four base-4 digits, least significant first.
		if (length % 4 != 0) {
			throw new IllegalArgumentException(
					"data length must be a multiple of 4 : " + data + " " + length);
		}

		byte[] decoded_data = new byte[length / 4];
		for (int i = 0, j = 0; j < length; i++, j += 4) {
			// Only the low two bits of each digit are kept. "1302" gives 1 | 3<<2 | 0<<4 | 2<<6 =
			// 141, stored as byte -115.
			decoded_data[i] = (byte)(hexValue(data.charAt(j)) & 3);
			decoded_data[i] |= ((hexValue(data.charAt(j + 1)) & 3) << 2);
			decoded_data[i] |= ((hexValue(data.charAt(j + 2)) & 3) << 4);
			decoded_data[i] |= ((hexValue(data.charAt(j + 3)) & 3) << 6);
		}
		
		return decoded_data;
	}
	
	/**
	 * Utility method to convert a hexadecimal character to its' value
	 * 
	 * @param c
	 *            The hexadecimal character (0-9, A-F, a-f)
	 * @return The decimal value of the character.
	 * @throws IllegalArgumentException
	 *             If given character is not a hexadecimal digit
	 */
	private static int hexValue(char c) {
		// Guards the table index, since characters above 'f' would otherwise throw
		// ArrayIndexOutOfBoundsException.
		if (c > 'f') {
			throw new IllegalArgumentException("Invalid hex character: " + c);
		}
		byte b = HEX_DIGIT_VALUES[c];
		if (b < 0) {
			throw new IllegalArgumentException("Invalid hex character: " + c);
		}

		return b;
	}

}
