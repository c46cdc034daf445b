/*
 * Inflates a zlib stream into width times height bytes. When one inflate call fills the whole
 * buffer it is returned directly; otherwise partial chunks are appended to a stream until the
 * inflater finishes, and then joined.
 */
package com.torlelin.device.ios;

import com.torlelin.image.agent.InternalException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

class ZipDecompressor extends Decompressor {

	@Override
	public ByteSlice decompress(byte[] compressedData, int compressedOffset,
			int compressedSize, int uncompressedWidth, int uncompressedHeight)
			throws DataFormatException 
	{
		Inflater inflater = new Inflater();
		inflater.setInput(compressedData, compressedOffset, compressedSize);
		byte[] buffer = null;
		ByteArrayOutputStream bufferStream = null;
		// The expected size is width times height bytes, so 320 by 480 gives 153600.
		byte[] output = new byte[uncompressedWidth*uncompressedHeight];
		try {
			int writeIndex = 0;
			while (!inflater.finished()) {
				int result = inflater.inflate(output);
				// A call that produces nothing while wanting more input or a dictionary means the
				// stream is truncated; without this check the loop would never end.
				if (result == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new DataFormatException("Incomplete zlib stream");
				}
				if (result == uncompressedWidth*uncompressedHeight) {
					return new ByteSlice(output);
				}
				if (bufferStream == null) {
					bufferStream = new ByteArrayOutputStream();
				}
				bufferStream.write(output, writeIndex, result);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// end frees the inflater's native memory on every exit path, including the early
			// return.
			inflater.end();
			if (bufferStream != null) {
				try {
					bufferStream.close();
				} catch(Exception e) {}
			}
		}

		buffer = bufferStream.toByteArray();
		assert buffer.length == uncompressedWidth*uncompressedHeight;
		
		return new ByteSlice(buffer);
	}

	@Override
	public CompressionFormat getMethod() {
		return CompressionFormat.ZIP;
	}

	@Override
	public BufferedImage decodeImage(byte[] data, int start, int len) {
		throw new InternalException(null, "Method decompressImage() is not implemented in class Unzipper",
		                            "INTERNAL_ERROR");
	}

}
