/*
 * Encodes a java.awt.Image into an in-memory PNG: signature, an IHDR chunk, one IDAT chunk with
 * all deflated scanlines, and IEND, written by encode() in that order. The steps share state:
 * output is the growing buffer, outputPos the next write offset that each append helper takes and
 * returns, outputLength the highest offset written, and crc a checksum reset per chunk. Pixels are
 * read in row groups through PixelGrabber, packed as RGB or RGBA with a filter byte per row,
 * optionally Sub or Up filtered in place, and fed to one Deflater.
 */
package com.torlelin.image.agent;

import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.apache.log4j.Logger;

import com.torlelin.logging.LoggerFactory2;

public class PngEncoder
{

	protected static Logger	_log				= LoggerFactory2.getLogger(PngEncoder.class);

	protected static final byte[]	chunkTypeIhdr		= { 73, 72, 68, 82 };													// "IHDR"
	protected static final byte[]	chunkTypeIdat		= { 73, 68, 65, 84 };													// "IDAT"
	private static byte[]	chunkTypeIend		= { 73, 69, 78, 68 };													// "IEND"

	/**
	 * Sized up front by encode() and enlarged by the append helpers; only its first outputLength
	 * bytes are output.
	 */
	protected byte[]			output;
	/**
	 * Raw bytes of the prior scanline for the Up filter, width * bytesPerPixel long and all zero
	 * before the first row.
	 */
	protected byte[]			previousRow;
	protected byte[]			previousPixel;
	private Image				image				= null;
	protected int				width;
	protected int				height;
	protected int				outputPos;
	protected int				outputLength;
	protected CRC32				crc					= new CRC32();
	protected long				crcValue;
	protected boolean			hasAlpha			= false;
	protected int				filterType;
	protected int				bytesPerPixel;
	protected int				compressionLevel;

	public PngEncoder()
	{
		// The image field has no setter, so encode() on an instance built this way returns null.
		this(null, false, 0, 0);
	}

	public PngEncoder(Image image)
	{
		this(image, false, 0, Deflater.DEFAULT_COMPRESSION);
	}

	public PngEncoder(Image image, boolean hasAlpha, int filterType, int compressionLevel)
	{
		this.image = image;
		this.hasAlpha = hasAlpha;
		setFilterType(filterType);
		this.compressionLevel = compressionLevel;
	}

	public byte[] encode()
	{
		// Fixed eight-byte file signature, written at offset 0 before the first chunk.
		byte[] header = { -119, 80, 78, 71, 13, 10, 26, 10 };

		if (this.image == null)
		{
			return null;
		}
		this.width = this.image.getWidth(null);
		this.height = this.image.getHeight(null);

		/*
		 * start with an array that is big enough to hold all the pixels
		 * (plus filter bytes), and an extra 200 bytes for header info
		 */
		this.output = new byte[(this.width + 1) * this.height * 3 + 200];

		/*
		 * keep track of largest byte written to the output array,
		 * to determine final output array length later
		 */
		this.outputLength = 0;

		// Returns 8, where IHDR starts; if the initial size guess proves too small, the append
		// helpers grow the array.
		this.outputPos = appendBytes(header, 0);

		writeHeader();

		// On a failed pixel grab or IO error the whole result is null and IEND is not written.
		if (compressImageData())
		{

			writeEnd();

			this.output = copyOf(this.output, this.outputLength);
		}
		else
		{
			this.output = null;
		}
		return this.output;
	}

	public byte[] toBytes()
	{
		return encode();
	}

	public byte[] pngEncode()
	{
		return encode();
	}

	/**
	 * Values above 2 become 0; others are stored unchanged, and compressImageData treats 0, 1 and
	 * 2 as none, Sub and Up.
	 */
	public final void setFilterType(int filterType)
	{
		this.filterType = 0;
		if (filterType <= 2)
			this.filterType = filterType;
	}

	/**
	 * Allocates exactly maxBytes and copies what fits, so it both truncates and zero-pads.
	 */
	protected static byte[] copyOf(byte[] source, int maxBytes)
	{
		byte[] dest;
		dest = new byte[maxBytes];
		System.arraycopy(source, 0, dest, 0, Math.min(source.length, maxBytes));
		return dest;
	}

	/**
	 * Raises outputLength first, then grows by at least 1000 bytes on overrun, which suffices
	 * because pos never exceeds the current length. Example: length 100, pos 98, 4 bytes gives
	 * length 1100. Returns the offset just past the write.
	 */
	protected final int appendBytes(byte[] buffer, int pos)
	{
		this.outputLength = Math.max(this.outputLength, pos + buffer.length);
		if (buffer.length + pos > this.output.length)
		{
			this.output = copyOf(this.output, this.output.length + Math.max(1000, buffer.length));
		}
		System.arraycopy(buffer, 0, this.output, pos, buffer.length);
		pos += buffer.length;
		return pos;
	}

	protected final int appendBytesPart(byte[] buffer, int len, int pos)
	{
		// copies only the first len bytes, the buffer may be longer
		this.outputLength = Math.max(this.outputLength, pos + len);
		if (len + pos > this.output.length)
		{
			this.output = copyOf(this.output, this.output.length + Math.max(1000, len));
		}
		System.arraycopy(buffer, 0, this.output, pos, len);
		pos += len;
		return pos;
	}

	/**
	 * Big-endian, e.g. 13 becomes 0, 0, 0, 13; the byte casts keep only the low eight bits, so >>
	 * and >>> give the same bytes.
	 */
	protected final int appendInt(int value, int pos)
	{
		byte[] intBytes = new byte[4];
		intBytes[0] = (byte) (value >>> 24);
		intBytes[1] = (byte) (value >> 16);
		intBytes[2] = (byte) (value >> 8);
		intBytes[3] = (byte) value;
		return appendBytes(intBytes, pos);
	}

	protected final int appendByte(int value, int pos)
	{
		byte[] oneByte = new byte[1];
		oneByte[0] = (byte) value;
		return appendBytes(oneByte, pos);
	}

	protected void writeHeader()
	{
		int startPos;
		// startPos is taken after the length field, so the CRC covers the chunk type and the 13
		// data bytes only.
		startPos = this.outputPos = appendInt(13, this.outputPos);
		this.outputPos = appendBytes(chunkTypeIhdr, this.outputPos);
		this.width = this.image.getWidth(null);
		this.height = this.image.getHeight(null);
		this.outputPos = appendInt(this.width, this.outputPos);
		this.outputPos = appendInt(this.height, this.outputPos);
		// Bit depth 8, colour type 6 (RGBA) or 2 (RGB), then compression, filter and interlace
		// methods 0.
		this.outputPos = appendByte(8, this.outputPos);
		this.outputPos = appendByte(this.hasAlpha ? 6 : 2, this.outputPos);
		this.outputPos = appendByte(0, this.outputPos);
		this.outputPos = appendByte(0, this.outputPos);
		this.outputPos = appendByte(0, this.outputPos);
		this.crc.reset();
		this.crc.update(this.output, startPos, this.outputPos - startPos);
		this.crcValue = this.crc.getValue();
		// The cast keeps the low 32 bits, all a CRC32 value uses.
		this.outputPos = appendInt((int) this.crcValue, this.outputPos);
	}

	/**
	 * Each byte from the second pixel on becomes itself minus the raw byte bytesPerPixel positions
	 * earlier. Raw values enter previousPixel before being overwritten, with extract trailing
	 * insert by bytesPerPixel slots, so no filtered neighbour is used; with RGB, slot 3 receives
	 * byte 3 while slot 0 holds raw byte 0.
	 */
	protected final void filterSub(byte[] pixels, int startPos, int width)
	{
		int offset = this.bytesPerPixel;

		int actualStart = startPos + offset;
		int nBytes = width * this.bytesPerPixel;

		// previousPixel is used as a ring buffer of the last 15 raw bytes
		int leftInsert = offset;
		int leftExtract = 0;
		int newByte = 0;

		// The first pixel has no left neighbour and stays unchanged; its raw bytes seed the ring.
		for (int j = 0; j < offset; j++)
			this.previousPixel[j] = pixels[startPos + j];

		for (int i = actualStart; i < startPos + nBytes; i++)
		{
			this.previousPixel[leftInsert] = pixels[i];
			newByte = pixels[i] - this.previousPixel[leftExtract];
			pixels[i] = (byte) (newByte % 256);
			leftInsert = (leftInsert + 1) % 0x0F;
			leftExtract = (leftExtract + 1) % 0x0F;
		}
	}

	/**
	 * Each byte minus the raw byte above it; the raw value is saved before overwriting so the next
	 * row also subtracts raw data.
	 */
	protected final void filterUp(byte[] pixels, int startPos, int width)
	{
		int nBytes = width * this.bytesPerPixel;

		for (int i = 0; i < nBytes; i++)
		{
			byte upperByte = pixels[startPos + i];
			pixels[(startPos + i)] = (byte) ((pixels[(startPos + i)] - this.previousRow[i]) % 256);
			this.previousRow[i] = upperByte;
		}
	}

	protected boolean compressImageData()
	{
		int startY = 0;
		int linesLeft = this.height;

		this.bytesPerPixel = (this.hasAlpha ? 4 : 3);
		// One Deflater spans every row group, giving one continuous stream for the single IDAT.
		Deflater compresser = new Deflater(this.compressionLevel);

		ByteArrayOutputStream deflatedStream = new ByteArrayOutputStream(1024);
		DeflaterOutputStream compressedStream = new DeflaterOutputStream(deflatedStream, compresser);
		try
		{
			while (linesLeft > 0)
			{
				// Bounds the int buffer: a 100-pixel-wide RGB image gives 32767 / 400 = 81 rows;
				// very wide images still get one row.
				int maxLinesPerIdat = 32767 / (this.width * (this.bytesPerPixel + 1));
				int linesForThisIdat = Math.min(maxLinesPerIdat, linesLeft);
				linesForThisIdat = Math.max(linesForThisIdat, 1);

				int linesForBuffer = Math.max(linesForThisIdat, 1);
				int[] rowPixels = new int[this.width * linesForBuffer];

				// With an int array, pixels arrive in the default RGB model, packed alpha, red,
				// green, blue from high byte to low.
				PixelGrabber pGrabber = new PixelGrabber(this.image, 0, startY, this.width, linesForThisIdat, rowPixels, 0, this.width);
				try
				{
					pGrabber.grabPixels();
				}
				catch (Exception e)
				{
					_log.warn("interrupted waiting for pixels!", e);
					return false;
				}
				// 0x80 is the ImageObserver.ABORT bit.
				if ((pGrabber.getStatus() & 0x80) != 0)
				{
					_log.warn("image fetch aborted ");
					return false;
				}
				// One filter-type byte per row plus bytesPerPixel bytes per pixel.
				byte[] bytesOfRawData = new byte[this.width * linesForBuffer * this.bytesPerPixel + linesForBuffer];

				if (this.filterType == 1)
					this.previousPixel = new byte[16];

				// Allocated only for the first group, so a group's last raw row feeds the Up
				// filter of the next group's first row.
				if (this.filterType == 2 && startY == 0)
					this.previousRow = new byte[this.width * this.bytesPerPixel];

				int filteredStartPosition = 1;
				int rawDataArrayPosition = 0;

				/*
				 * convert RGB and alpha ints to bytes, and also add the filter
				 */
				int pixelArrayPosition = 0;
				while (pixelArrayPosition < this.width * linesForThisIdat)
				{
					// filteredStartPosition marks the row's first pixel byte for the filter call.
					if (pixelArrayPosition % this.width == 0)
					{
						bytesOfRawData[(rawDataArrayPosition++)] = (byte) this.filterType;
						filteredStartPosition = rawDataArrayPosition;
					}

					bytesOfRawData[(rawDataArrayPosition++)] = (byte) (rowPixels[pixelArrayPosition] >> 16);
					bytesOfRawData[(rawDataArrayPosition++)] = (byte) (rowPixels[pixelArrayPosition] >> 8);
					bytesOfRawData[(rawDataArrayPosition++)] = (byte) rowPixels[pixelArrayPosition];

					if (this.hasAlpha)
					{
						// Alpha last gives RGBA order, matching colour type 6.
						bytesOfRawData[(rawDataArrayPosition++)] = (byte) (rowPixels[pixelArrayPosition] >>> 24);
					}

					// Runs after the row's last pixel is packed, so the filter sees the full row.
					if ((pixelArrayPosition % this.width == this.width - 1) && (this.filterType != 0))
					{
						if (this.filterType == 1)
							filterSub(bytesOfRawData, filteredStartPosition, this.width);
						if (this.filterType == 2)
							filterUp(bytesOfRawData, filteredStartPosition, this.width);
					}
					pixelArrayPosition++;
				}

				compressedStream.write(bytesOfRawData, 0, rawDataArrayPosition);
				startY += linesForThisIdat;
				linesLeft -= linesForThisIdat;
			}

			// Closing finishes the deflate stream so every compressed byte is in deflatedStream
			// before toByteArray.
			compressedStream.close();
			int byteCount;
			byte[] compressedBytes = deflatedStream.toByteArray();
			byteCount = compressedBytes.length;
			// The IDAT CRC covers type and data, not the length field.
			this.crc.reset();
			this.outputPos = appendInt(byteCount, this.outputPos);
			this.outputPos = appendBytes(chunkTypeIdat, this.outputPos);
			this.crc.update(chunkTypeIdat);
			this.outputPos = appendBytesPart(compressedBytes, byteCount, this.outputPos);
			this.crc.update(compressedBytes, 0, byteCount);

			this.crcValue = this.crc.getValue();
			this.outputPos = appendInt((int) this.crcValue, this.outputPos);
			compresser.finish();
			return true;
		}
		catch (IOException e)
		{
			_log.warn(e.toString(), e);
		}
		finally
		{
			// Runs on every path, including the early false returns, releasing the Deflater's
			// native resources.
			compresser.end();
		}
		return false;
	}

	protected final void writeEnd()
	{

		// IEND has no data, so its CRC covers only the type bytes.
		this.outputPos = appendInt(0, this.outputPos);

		this.outputPos = appendBytes(chunkTypeIend, this.outputPos);

		this.crc.reset();
		this.crc.update(chunkTypeIend);
		this.crcValue = this.crc.getValue();
		this.outputPos = appendInt((int) this.crcValue, this.outputPos);
	}

}
