package com.cynevio.api;

import java.io.ByteArrayOutputStream;

/**
 * A growable byte buffer that the peripheral classes collect commands and
 * responses in.
 */
class ByteBuffer {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	void appendByte(byte value) {
		bytes.write(value);
	}

	void appendBytes(byte[] values) {
		bytes.write(values, 0, values.length);
	}

	void appendBytes(byte[] values, int length) {
		bytes.write(values, 0, length);
	}

	byte[] getBuffer() {
		return bytes.toByteArray();
	}
}
