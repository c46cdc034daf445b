package com.torlelin.image.decoder.cgbi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;

/**
 * Turns the icon of an iOS archive into a standard PNG. Xcode stores such PNGs in the "CgBI" form:
 * an extra CgBI chunk before IHDR, image data deflated without the zlib wrapper, and pixels in
 * premultiplied BGRA order. A file without the CgBI chunk is a standard PNG already and is copied.
 */
public class CgbiToPngConverter {
	private static final byte[] PNG_SIGNATURE = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' };

	private final File source;
	private final File target;

	public CgbiToPngConverter(File source, File target) {
		this.source = source;
		this.target = target;
	}

	public void convert() throws IOException {
		byte[] data = Files.readAllBytes(source.toPath());
		if (data.length < PNG_SIGNATURE.length || !Arrays.equals(Arrays.copyOf(data, PNG_SIGNATURE.length), PNG_SIGNATURE)) {
			throw new IOException("Not a PNG file: " + source);
		}
		int width = 0;
		int height = 0;
		boolean cgbi = false;
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		try (DataInputStream in = new DataInputStream(Files.newInputStream(source.toPath()))) {
			in.skipBytes(PNG_SIGNATURE.length);
			while (true) {
				int length = in.readInt();
				String type = readType(in);
				byte[] chunk = new byte[length];
				in.readFully(chunk);
				in.readInt(); // CRC
				if ("CgBI".equals(type)) {
					cgbi = true;
				} else if ("IHDR".equals(type)) {
					width = readInt(chunk, 0);
					height = readInt(chunk, 4);
					if (chunk[8] != 8 || chunk[9] != 6) {
						if (!cgbi) {
							break;
						}
						throw new IOException("Unsupported CgBI image: bit depth " + chunk[8] + ", color type " + chunk[9]);
					}
				} else if ("IDAT".equals(type)) {
					idat.write(chunk);
				} else if ("IEND".equals(type)) {
					break;
				}
			}
		}
		if (!cgbi) {
			Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return;
		}
		byte[] pixels = unfilter(inflate(idat.toByteArray(), height * (width * 4 + 1)), width, height);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = (y * width + x) * 4;
				int b = pixels[i] & 0xff;
				int g = pixels[i + 1] & 0xff;
				int r = pixels[i + 2] & 0xff;
				int a = pixels[i + 3] & 0xff;
				if (a > 0 && a < 255) {
					r = Math.min(255, r * 255 / a);
					g = Math.min(255, g * 255 / a);
					b = Math.min(255, b * 255 / a);
				}
				image.setRGB(x, y, (a << 24) | (r << 16) | (g << 8) | b);
			}
		}
		if (!ImageIO.write(image, "png", target)) {
			throw new IOException("No PNG writer available");
		}
	}

	private static String readType(InputStream in) throws IOException {
		byte[] type = new byte[4];
		new DataInputStream(in).readFully(type);
		return new String(type, "US-ASCII");
	}

	private static int readInt(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	private static byte[] inflate(byte[] deflated, int size) throws IOException {
		Inflater inflater = new Inflater(true);
		inflater.setInput(deflated);
		byte[] out = new byte[size];
		try {
			int n = 0;
			while (n < size && !inflater.finished()) {
				int read = inflater.inflate(out, n, size - n);
				if (read == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					break;
				}
				n += read;
			}
			if (n < size) {
				throw new IOException("Image data ends early: " + n + " of " + size + " bytes");
			}
		} catch (DataFormatException e) {
			throw new IOException("Corrupt image data", e);
		} finally {
			inflater.end();
		}
		return out;
	}

	/**
	 * Undoes the PNG row filters (4 bytes a pixel) and drops the filter byte of each row.
	 */
	private static byte[] unfilter(byte[] raw, int width, int height) throws IOException {
		int stride = width * 4;
		byte[] out = new byte[stride * height];
		for (int y = 0; y < height; y++) {
			int filter = raw[y * (stride + 1)];
			int in = y * (stride + 1) + 1;
			int row = y * stride;
			for (int x = 0; x < stride; x++) {
				int left = x >= 4 ? out[row + x - 4] & 0xff : 0;
				int up = y > 0 ? out[row - stride + x] & 0xff : 0;
				int upLeft = (x >= 4 && y > 0) ? out[row - stride + x - 4] & 0xff : 0;
				int value = raw[in + x] & 0xff;
				switch (filter) {
				case 0:
					break;
				case 1:
					value += left;
					break;
				case 2:
					value += up;
					break;
				case 3:
					value += (left + up) / 2;
					break;
				case 4:
					value += paeth(left, up, upLeft);
					break;
				default:
					throw new IOException("Unknown PNG filter " + filter + " in row " + y);
				}
				out[row + x] = (byte) value;
			}
		}
		return out;
	}

	private static int paeth(int a, int b, int c) {
		int p = a + b - c;
		int pa = Math.abs(p - a);
		int pb = Math.abs(p - b);
		int pc = Math.abs(p - c);
		return (pa <= pb && pa <= pc) ? a : (pb <= pc ? b : c);
	}
}
