/*
 * Base for ImageIO-readable formats: decodeImage parses the byte range as an image, and decompress
 * returns its raw pixel bytes; subclasses supply only the format.
 */
package com.torlelin.device.ios;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

abstract class ImageIoDecompressor extends Decompressor {
	
	@Override
	public BufferedImage decodeImage(byte[] data, int start, int len) throws IOException {
		return ImageIO.read(new ByteArrayInputStream(data, start, len));
	}

	@Override
	public ByteSlice decompress(byte[] compressedData, int compressedOffset,
			int compressedSize, final int uncompressedWidth, int uncompressedHeight) throws IOException
	{
		BufferedImage image = decodeImage(compressedData, compressedOffset, compressedSize);
		// The cast requires the decoded image to be byte-backed; width and height are not
		// consulted.
		return new ByteSlice(((DataBufferByte)image.getData().getDataBuffer()).getData());
	}

}
