package com.torlelin.recorder;

import com.torlelin.utils.TempFileManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * Records one image to a PNG file in the product's temporary folder. Until it is saved the image
 * is held in memory; once saved, the memory copy is dropped and the image is read back from the
 * file.
 */
public class ImageRecorder {
	private static final Logger log = Logger.getLogger(ImageRecorder.class);

	private volatile BufferedImage image;
	private final File file;
	private volatile boolean saved = false;

	public ImageRecorder(BufferedImage image) {
		this.image = image;
		this.file = TempFileManager.getInstance().getOrCreateTempFile("image", ".png", null, true);
	}

	public File getFile() {
		return file;
	}

	/**
	 * Writes the image to the file and drops the memory copy; a failed write keeps it.
	 */
	public synchronized void saveToFile() {
		BufferedImage img = image;
		if (img == null || saved) {
			return;
		}
		try {
			ImageIO.write(img, "png", file);
			saved = true;
			image = null;
		} catch (IOException e) {
			log.error("Could not save image to " + file, e);
		}
	}

	/**
	 * The image: the memory copy while there is one, else the one read from the file; null when
	 * the file cannot be read.
	 */
	public BufferedImage getSourceImage() {
		BufferedImage img = image;
		if (img != null || !saved) {
			return img;
		}
		try {
			return ImageIO.read(file);
		} catch (IOException e) {
			log.error("Could not read image from " + file, e);
			return null;
		}
	}
}
