/*
 * Detects image formats with ImageIO and classifies file names by extension. getImageFormat opens
 * an ImageInputStream on the input, returns the format name of the first matching reader or null,
 * and closes the stream whenever one was created.
 */
package com.torlelin.device;

import com.torlelin.image.agent.InternalException;

import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.io.FilenameUtils;

public class ImageFormats {

	public static String getImageFormat(Object input) {
		ImageInputStream iis = null;
		try {
			iis = ImageIO.createImageInputStream(input);
			// Returns null when ImageIO cannot create a stream for this input type, and also when
			// no reader recognizes the input.
			if (iis == null) return null;
			Iterator<ImageReader> iter = ImageIO.getImageReaders(iis);
			if (!iter.hasNext()) {
				return null;
			}
			ImageReader reader = iter.next();
			return reader.getFormatName();
		} catch (IOException ioe) {
			// Read failures are wrapped in InternalException; failures during the close in finally
			// are ignored.
			throw new InternalException(ioe,"failed to get image-format for simulate capture","");
		} finally {
			if (iis != null) {
				try {
					iis.close();
				} catch (IOException e) {}
			}
		}
	}
	
	private static String getExtension(String filename) {
		int punkt = FilenameUtils.indexOfExtension(filename);
		// Returns the text after the last dot, or the whole name when there is none. For example,
		// photo.PNG gives PNG, and a bare name png is also accepted as an image.
		return punkt != -1 ? filename.substring(punkt+1) : filename;
	}

	public static boolean isImageFile(String filename) {
		String ext = getExtension(filename);
		return "png".equalsIgnoreCase(ext) ||
				"bmp".equalsIgnoreCase(ext) ||
				"jpeg".equalsIgnoreCase(ext) ||
				"jpg".equalsIgnoreCase(ext);
	}
	

	public static boolean isPngOrJpegFile(String filename) {
		String ext = getExtension(filename);
		return "png".equalsIgnoreCase(ext) ||
				"jpeg".equalsIgnoreCase(ext) ||
				"jpg".equalsIgnoreCase(ext);
	}

}
