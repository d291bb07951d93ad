/*
 * Tests the static conversions of FpsImageAPI on a synthetic 256 x 400 raw image. It covers WSQ
 * encoding at two bitrates and decoding back within a mean pixel error, null on out-of-range
 * bitrates or malformed input, BMP and ISO FIR wrapping of the raw pixels, and conversion of an
 * Android Bitmap to BMP data. It also rebuilds a raw image from hand-built compressed data with
 * one and two levels, where every expected pixel follows from the low and clamping formulas.
 */
package com.cynevio.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FpsImageAPITest {
	/**
	 * The 12 byte header that every raw image here starts with; conversions back to raw have to
	 * reproduce it.
	 */
	static final byte[] HEADER = HexString.hexToBuffer("000a90010001f401f4012c08");

	/** A 256 x 400 raw image behind its 12 byte header: ridges that bend across a gradient */
	static byte[] raw() {
		// The header is copied and the array is zero-padded up to the full pixel area, which the
		// loop then fills.
		byte[] raw = Arrays.copyOf(HEADER, 12 + 256 * 400);
		for (int y = 0; y < 400; y++)
			for (int x = 0; x < 256; x++)
				raw[12 + y * 256 + x] = (byte) (128 + 60 * Math.sin((x + y * y / 200.0) / 4) + (y - 200) / 8);
		return raw;
	}

	/**
	 * Mean absolute difference of the pixels after the 12 byte header, read as unsigned; b has to
	 * be at least as long as a.
	 */
	static double meanError(byte[] a, byte[] b) {
		double sum = 0;
		for (int i = 12; i < a.length; i++)
			sum += Math.abs((a[i] & 0xFF) - (b[i] & 0xFF));
		return sum / (a.length - 12);
	}

	@Test
	public void wsqRoundTripKeepsTheImage() {
		byte[] raw = raw();
		// The bitrates 0.75 and 2.25 are accepted, while wrongInputGivesNull shows that 0.5 and
		// 2.5 give null.
		byte[] low = FpsImageAPI.bConvertRaw2Wsq(raw, 0.75f, false);
		byte[] high = FpsImageAPI.bConvertRaw2Wsq(raw, 2.25f, true);
		// A higher bitrate has to give more bytes.
		assertTrue(low.length < high.length);
		byte[] back = FpsImageAPI.bConvertWsq2Raw(high);
		assertEquals(raw.length, back.length);
		assertArrayEquals(HEADER, Arrays.copyOf(back, 12));
		// At the higher bitrate the mean error stays under 2 grey levels, and at the lower one
		// under 6.
		assertTrue(meanError(raw, back) < 2);
		assertTrue(meanError(raw, FpsImageAPI.bConvertWsq2Raw(low)) < 6);
	}

	@Test
	public void wrongInputGivesNull() {
		assertNull(FpsImageAPI.bConvertRaw2Wsq(raw(), 0.5f, false));
		assertNull(FpsImageAPI.bConvertRaw2Wsq(raw(), 2.5f, false));
		assertNull(FpsImageAPI.bConvertRaw2Wsq(new byte[1000], 1f, false));
		assertNull(FpsImageAPI.bConvertWsq2Raw(new byte[0]));
		assertNull(FpsImageAPI.bConvertRaw2bmp(null));
		assertNull(FpsImageAPI.bGetUncompressedRawData(new byte[0]));
		assertNull(FpsImageAPI.bGetUncompressedRawData(compressed("3100", "0001BFBFBFBF82")));
	}

	@Test
	public void rawToBmpAndIsoFir() {
		byte[] raw = raw();
		byte[] bmp = FpsImageAPI.bConvertRaw2bmp(raw);
		// BMP header fields are little endian, so the wrapper's byte order is set to match.
		java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(bmp).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		assertEquals("BM", new String(bmp, 0, 2));
		// The pixel offset 1078 is a 14 byte file header, a 40 byte info header and 256 palette
		// entries of 4 bytes each (14 + 40 + 1024).
		assertEquals(1078 + 256 * 400, header.getInt(2));
		assertEquals(1078, header.getInt(10));
		assertEquals(256, header.getInt(18));
		assertEquals(400, header.getInt(22));
		assertEquals(8, header.getShort(28));
		// Palette entry 200 starts at 54 + 4 * 200, and its first byte is 200, as in a grey
		// palette.
		assertEquals((byte) 200, bmp[54 + 4 * 200]);
		// The pixel bytes after the palette equal the raw pixels byte for byte.
		assertArrayEquals(Arrays.copyOfRange(raw, 12, raw.length), Arrays.copyOfRange(bmp, 1078, 1078 + 256 * 400));

		byte[] fir = FpsImageAPI.bConvertRaw2ISOFIR(raw);
		assertEquals("FIR", new String(fir, 0, 3));
		// The FIR record carries the raw pixels unchanged from offset 46.
		assertArrayEquals(Arrays.copyOfRange(raw, 12, raw.length), Arrays.copyOfRange(fir, 46, fir.length));
	}

	@Test
	public void wsqToBmp() {
		byte[] raw = raw();
		byte[] bmp = FpsImageAPI.bConvertWsq2Bmp(FpsImageAPI.bConvertRaw2Wsq(raw, 2.25f, false));
		assertEquals("BM", new String(bmp, 0, 2));
		// After the WSQ round trip, one pixel has to match the raw value within 3 grey levels.
		assertEquals(raw[12 + 300 * 256 + 9] & 0xFF, bmp[1078 + 300 * 256 + 9] & 0xFF, 3);
	}

	@Test
	public void fingerImageBitmapToBmpData() {
		android.graphics.Bitmap finger = android.graphics.Bitmap.createBitmap(256, 400, android.graphics.Bitmap.Config.ARGB_8888);
		finger.eraseColor(android.graphics.Color.rgb(10, 20, 30));
		byte[] bmp = FpsImageAPI.bGetFpsImageBmpData(finger);
		java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(bmp).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// The 256 pixel wide bitmap comes out 384 pixels wide, at 24 bits a pixel with no palette:
		// 54 + 384 * 400 * 3 bytes.
		assertEquals(54 + 384 * 400 * 3, bmp.length);
		assertEquals(bmp.length, header.getInt(2));
		assertEquals(384, header.getInt(18));
		assertEquals(400, header.getInt(22));
		assertEquals(24, header.getShort(28));
		// Pixel 100 of the first stored row holds 30, 20, 10, the colour rgb(10, 20, 30) in BMP's
		// blue, green, red order.
		assertArrayEquals(new byte[] { 30, 20, 10 }, Arrays.copyOfRange(bmp, 54 + 3 * 100, 57 + 3 * 100));
		// A bitmap only 100 pixels wide gives null.
		assertNull(FpsImageAPI.bGetFpsImageBmpData(android.graphics.Bitmap.createBitmap(100, 400, android.graphics.Bitmap.Config.ARGB_8888)));
	}

	/** Compressed raw: the levels and shifts, then per level a symbol frequency table and a two byte code */
	static byte[] compressed(String levels, String... tables) {
		// The header is followed by the level bytes, then by each table with 0000 after it.
		StringBuilder hex = new StringBuilder("000a90010001f401f4012c08").append(levels);
		for (String table : tables)
			hex.append(table).append("0000");
		return HexString.hexToBuffer(hex.toString());
	}

	/** Low band: one level whose only symbol, 1, adds one to each 2 x 2 block after the last */
	static int low(int x, int y) {
		// (y / 2) * 128 + x / 2 numbers the 2 x 2 blocks, 128 to a row, and + 1 with & 0xFF wraps
		// to a byte. For example, x = 3 and y = 5 give 2 * 128 + 1 + 1 = 258, and 258 & 0xFF = 2.
		return ((y / 2) * 128 + x / 2 + 1) & 0xFF;
	}

	@Test
	public void compressedRawToRaw() {
		// the symbol's frequency in one byte, then in two with a second byte of 80
		for (String table : new String[] { "0001BFBFBFBF82", "00C080BFBFBFBF82" })
			for (int call = 0; call < 2; call++) {
				// Each table is decoded twice, so that a second call has to give the same pixels
				// as the first.
				byte[] raw = FpsImageAPI.bGetUncompressedRawData(compressed("0100", table));
				assertEquals(12 + 256 * 400, raw.length);
				assertArrayEquals(HEADER, Arrays.copyOf(raw, 12));
				for (int y = 0; y < 400; y++)
					for (int x = 0; x < 256; x++)
						assertEquals("pixel " + x + "," + y + " call " + call, (byte) low(x, y), raw[12 + y * 256 + x]);
			}
		// two levels: the middle bands all 0, the last band all 2, which adds or takes 2 by the pixel's place
		byte[] raw = FpsImageAPI.bGetUncompressedRawData(compressed("2111", "0001BFBFBFBF82", "01BFBFBFBF83", "000001BFBFBFBF81"));
		for (int y = 0; y < 400; y++)
			for (int x = 0; x < 256; x++)
				assertEquals("pixel " + x + "," + y, (byte) Math.max(0, Math.min(255, low(x, y) + ((x + y) % 2 == 0 ? 2 : -2))),
						raw[12 + y * 256 + x]);
	}
}
