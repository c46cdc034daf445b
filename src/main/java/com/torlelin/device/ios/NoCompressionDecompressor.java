/*
 * Handles uncompressed frames by wrapping the input in place. Image decoding is not supported.
 */
package com.torlelin.device.ios;

import com.torlelin.image.agent.InternalException;

import java.awt.image.BufferedImage;

class NoCompressionDecompressor extends Decompressor {
	public ByteSlice decompress(byte pixelData[], int offset, int pixelDataLen, int width, int height) {
		// No copy is made: the slice shares pixelData and starts at offset. The length and
		// dimensions are not checked.
		return new ByteSlice(pixelData, offset);
	}

	@Override
	public CompressionMethod getMethod() {
		return CompressionMethod.NO_COMPRESSION;
	}

	@Override
	public BufferedImage decodeImage(byte pixelData[], int offset, int pixelDataLen) {
		throw new InternalException(null, "Method decompressImage() is not implemented in class FlatDecompressor", InternalException.INTERNAL_ERROR);
	}

}
