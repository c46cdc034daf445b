/*
 * Decodes image bytes with ImageIO and exposes the decoded raster's bytes as a slice. Subclasses
 * only name the compression method.
 */
package com.torlelin.device.ios;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

abstract class ImageIoDecompressor extends Decompressor {

	@Override
	public BufferedImage decodeImage(byte[] pixelData, int offset, int pixelDataLen) throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(pixelData, offset, pixelDataLen);
		BufferedImage img = ImageIO.read(in);
		return img;
	}

	@Override
	public ByteSlice decompress(byte pixelData[], int offset, int pixelDataLen, int width, int height)
			throws IOException {
		BufferedImage img = decodeImage(pixelData, offset, pixelDataLen);
		// The cast requires a byte-backed raster. getData() returns a copy of the raster, so the
		// slice does not share the image's storage. Width and height are ignored.
		DataBufferByte dataBuffer = (DataBufferByte) img.getData().getDataBuffer();
		byte[] decompressed = dataBuffer.getData();
		return new ByteSlice(decompressed);
	}
}
