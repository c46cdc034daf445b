/*
 * Decodes JPEG through ImageIO, reporting the JPEG_DONT_CACHE format.
 */
package com.torlelin.device.ios;

class JpegNoCacheDecompressor extends ImageIoDecompressor {
	
	JpegNoCacheDecompressor() {}

	@Override
	public CompressionFormat getMethod() {
		return CompressionFormat.JPEG_DONT_CACHE;
	}

}
