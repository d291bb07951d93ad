package com.cynevio.api;

import java.io.InputStream;

import org.jnbis.api.Jnbis;
import org.jnbis.api.model.Bitmap;

/**
 * Decodes a WSQ stream into a grey image with the WSQ decoder of jnbis.
 */
class WsqDecoder {

	static RawGrayImage decode(InputStream in) {
		Bitmap image = Jnbis.wsq().decode(in).asBitmap();
		return new RawGrayImage(image.getPixels(), image.getWidth(), image.getHeight(), image.getPpi(),
				image.getDepth(), image.getLossyFlag());
	}
}
