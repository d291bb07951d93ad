package com.cynevio.api;

/**
 * Turns bytes into upper case hex strings without separators and back, as
 * the command bytes of the library are built and logged.
 */
class HexString {
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	static String bufferToHex(byte[] buffer) {
		return bufferToHex(buffer, 0, buffer.length);
	}

	static String bufferToHex(byte[] buffer, int offset, int length) {
		StringBuilder hex = new StringBuilder(length * 2);
		for (int i = offset; i < offset + length; i++) {
			hex.append(DIGITS[(buffer[i] >> 4) & 0x0F]).append(DIGITS[buffer[i] & 0x0F]);
		}
		return hex.toString();
	}

	/** An odd count of digits reads as if a leading 0 stood before them */
	static byte[] hexToBuffer(String hex) {
		if (hex.length() % 2 != 0)
			hex = "0" + hex;
		byte[] buffer = new byte[hex.length() / 2];
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return buffer;
	}

	static String stringToHex(String text) {
		return bufferToHex(text.getBytes());
	}

	static String hexToString(String hex) {
		return new String(hexToBuffer(hex));
	}
}
