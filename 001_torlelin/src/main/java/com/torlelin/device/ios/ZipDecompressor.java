/*
 * Inflates a zlib stream into width times height bytes and returns them as a slice. Image decoding
 * is not supported here.
 */
package com.torlelin.device.ios;

import com.torlelin.image.agent.InternalException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

class ZipDecompressor extends Decompressor {
	public ByteSlice decompress(byte pixelData[], int offset, int pixelDataLen, int width, int height)
			throws DataFormatException {
		Inflater uncompresser = new Inflater();
		uncompresser.setInput(pixelData, offset, pixelDataLen);
		ByteArrayOutputStream os = null;
		// For example, a 100x50 frame gives a 5000-byte buffer.
		byte dst[] = new byte[width * height];
		try {
			while (!uncompresser.finished()) {
				int numWrittenBytes = uncompresser.inflate(dst);
				// Zero output while the inflater wants input or a dictionary means the stream
				// ended early; without this check the loop would spin forever.
				if (numWrittenBytes == 0 && (uncompresser.needsInput() || uncompresser.needsDictionary())) {
					throw new DataFormatException("Incomplete zlib stream");
				}
				// If one call fills the whole buffer, it is returned directly with no copy.
				if (numWrittenBytes == width * height) {
					return new ByteSlice(dst);
				}
				if (os == null) {
					os = new ByteArrayOutputStream();
				}
				// Partial output is copied out because the next inflate call overwrites dst from
				// its start.
				os.write(dst, 0, numWrittenBytes);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			uncompresser.end();
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
			}
		}
		byte res[] = os.toByteArray();
		assert (res.length == (width * height));
		return new ByteSlice(res);
	}

	@Override
	public CompressionMethod getMethod() {
		return CompressionMethod.ZIP;
	}

	/**
	 * Always throws; this class only inflates raw bytes.
	 */
	public BufferedImage decodeImage(byte pixelData[], int offset, int pixelDataLen) {
		throw new InternalException(null, "Method decompressImage() is not implemented in class Unzipper", InternalException.INTERNAL_ERROR);
	}

}
