/*
 * Decodes JPEG through ImageIO, reporting the JPEG format.
 */
package com.torlelin.device.ios;

class JpegDecompressor extends ImageIoDecompressor {
	
	JpegDecompressor() {}

	@Override
	public CompressionFormat getMethod() {
		return CompressionFormat.JPEG;
	}

}
