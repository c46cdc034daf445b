/*
 * Reports ImageIO-based decoding as the JPEG compression method.
 */
package com.torlelin.device.ios;

class JpegDecompressor extends ImageIoDecompressor {

	@Override
	public CompressionMethod getMethod() {
		return CompressionMethod.JPEG;
	}
}
