package com.cynevio.api;

import org.jnbis.api.model.Bitmap;

/**
 * An uncompressed grey image: its pixels row by row, its size, resolution,
 * bit depth and lossy flag, as the WSQ encoder takes it and the decoder gives
 * it back.
 */
class RawGrayImage extends Bitmap {

	RawGrayImage(byte[] data, int width, int height, int ppi, int depth, int lossyFlag) {
		super(data, width, height, ppi, depth, lossyFlag);
	}

	byte[] getData() {
		return getPixels();
	}
}
