/*
 * ImageIO-based decoder reported as the non-caching JPEG compression method.
 */
package com.torlelin.device.ios;

class JpegNoCacheDecompressor extends ImageIoDecompressor {

	@Override public CompressionMethod getMethod() {
		return CompressionMethod.JPEG_DONT_CACHE;
	}
}
