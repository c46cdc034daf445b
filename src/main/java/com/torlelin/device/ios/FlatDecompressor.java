/*
 * Handles data sent without compression: decompress wraps the given array and offset in a
 * ByteSlice, ignoring the size and dimension arguments, and the format it reports is
 * NO_COMPRESSION.
 */
package com.torlelin.device.ios;

import com.torlelin.image.agent.InternalException;

import java.awt.image.BufferedImage;

class FlatDecompressor extends Decompressor {

	@Override
	public ByteSlice decompress(byte[] compressedData, int compressedOffset,
			int compressedSize, int uncompressedWidth, int uncompressedHeight) {
		return new ByteSlice(compressedData, compressedOffset);
	}

	@Override
	public CompressionFormat getMethod() {
		return CompressionFormat.NO_COMPRESSION;
	}

	@Override
	public BufferedImage decodeImage(byte[] data, int start, int len) {
		throw new InternalException(null, "Method decompressImage() is not implemented in class FlatDecompressor", "INTERNAL_ERROR");
	}

}
