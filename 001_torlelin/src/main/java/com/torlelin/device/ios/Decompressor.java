package com.torlelin.device.ios;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.zip.DataFormatException;

import org.apache.log4j.Logger;

/**
 * Turns compressed screen data into raw bytes or an image, with one subclass per
 * CompressionMethod.
 */
public abstract class Decompressor {
	private static final Logger _log = Logger.getLogger(Decompressor.class);

	abstract public CompressionMethod getMethod();

	/**
	 * Decompresses the image data held in pixelData.
	 *
	 * @param pixelData     the compressed data.
	 * @param offset        the offset of the compressed data in pixelData.
	 * @param pixelDataLen  the length of the compressed data.
	 * @param width         the expected decompressed image width
	 * @param height        the expected decompressed image height
	 * @return the data area that holds the decompressed data.
	 * @throws IOException
	 * @throws DataFormatException
	 */
	abstract public ByteSlice decompress(byte pixelData[], int offset, int pixelDataLen, int width, int height)
			throws IOException, DataFormatException;

	/**
	 * Reads only pixelDataLen bytes from offset; some subclasses throw instead.
	 */
	abstract public BufferedImage decodeImage(byte pixelData[], int offset, int pixelDataLen)
			throws IOException;

	public String toString() {
		return getMethod().toString();
	}

	/**
	 * Matches wire names ignoring case, e.g. "JPEG" gives JpegDecompressor. Null or unknown names
	 * are logged and return null, unlike forMethod, which throws.
	 */
	public static Decompressor fromName(String name) {
		Decompressor d;
		if (CompressionMethod.ZIP.toString().equalsIgnoreCase(name)) {
			d = new ZipDecompressor();
		} else if (CompressionMethod.NO_COMPRESSION.toString().equalsIgnoreCase(name)) {
			d = new NoCompressionDecompressor();
		} else if (CompressionMethod.JPEG.toString().equalsIgnoreCase(name)) {
			d = new JpegDecompressor();
		} else if (CompressionMethod.JPEG_DONT_CACHE.toString().equalsIgnoreCase(name)) {
			d = new JpegNoCacheDecompressor();
		} else {
			_log.error("Unsupported decompression method " + name);
			return null;
		}
		return d;
	}

	public static Decompressor forMethod(CompressionMethod method) {
		// A null method throws NullPointerException from the switch.
		switch (method) {
			case ZIP:
				return new ZipDecompressor();
			case NO_COMPRESSION:
				return new NoCompressionDecompressor();
			case JPEG:
				return new JpegDecompressor();
			case JPEG_DONT_CACHE:
				return new JpegNoCacheDecompressor();
			default:
				throw new IllegalArgumentException("Unsupported decommpression method " + method);
		}
	}


}
