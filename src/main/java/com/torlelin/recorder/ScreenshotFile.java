/*
 * Wraps a screenshot that is held in memory until it is written to a temp file, then read back
 * from disk. The constructor picks the format and reserves the file. save writes the image and
 * drops the memory copy. getImage returns the memory copy before save and decodes the file after
 * it. If the constructor fails, file stays null and getImage falls back to the held image.
 */
package com.torlelin.recorder;

import com.torlelin.image.ImageUtils;
import com.torlelin.utils.TempFileManager;

import com.torlelin.imagestudio.ErrorReporter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;

import org.apache.log4j.Logger;

public class ScreenshotFile {
	private final static Logger _log = Logger.getLogger(ScreenshotFile.class);
	private BufferedImage image;
	public File file;
	/**
	 * Read once when the class loads; when true, every file creation, read and save is logged.
	 */
	private static boolean DEBUG = "true".equalsIgnoreCase(System.getProperty("experitest.extra.debug"));

	private String format = null;

	public ScreenshotFile(BufferedImage image) {
		this.image = image;
		try {
			resolveFormat(image);

			// The temp file's extension matches the chosen format, for example ".BMP".
			this.file = TempFileManager.getInstance().getOrCreateTempFile("tmp",
					"." + this.format,
					"__STSM_REC_IMAGES__",
					false);
			if (DEBUG) {
				_log.debug("File object created: " + this.file.getAbsolutePath());
			}
		} catch (Exception e) {
			_log.warn("could not create image wrapper", e);
		}
	}

	// prefers BMP when a writer for this image type exists, otherwise PNG
	private void resolveFormat(BufferedImage image) {
		if (this.format == null) {
			synchronized (ScreenshotFile.class) {
				if (this.format == null) {
					// BMP is used only when ImageIO has a BMP writer for this image's type;
					// otherwise PNG is used.
					ImageTypeSpecifier type = ImageTypeSpecifier.createFromRenderedImage(image);
					Iterator i = javax.imageio.ImageIO.getImageWriters(type, "BMP");
					if (i.hasNext()) {
						this.format = "BMP";
					} else {
						this.format = "PNG";
					}
				}
			}
		}
	}

	public BufferedImage getImage() {
		if (this.image == null) {
			if (this.file == null) {
				return null;
			}

			try {
				if (DEBUG) {
					_log.debug("Read image from file: " + this.file.getAbsolutePath());
				}
				// Each call after save decodes the file again with nothing cached. A read failure
				// is reported and returns null.
				return ImageIO.read(this.file);
			} catch (Exception e) {
				_log.debug("Could not read image from file: " + this.file.getAbsolutePath());
				ErrorReporter.getInstance().report(e);
			}

			return null;
		}
		return this.image;
	}

	public synchronized void save() {
		try {
			if (DEBUG) {
				_log.debug("Save image to file: " + this.file.getAbsolutePath());
			}
			// PNG goes through ImageUtils, and other formats go through ImageIO.write.
			if (this.format.equalsIgnoreCase("png")) {
				ImageUtils.saveImage(this.image, this.file);
			} else {
				ImageIO.write(this.image, format, this.file);
			}
			this.image.flush();
			// Clearing the reference makes later getImage calls read from disk.
			this.image = null;
		} catch (IOException e) {
			_log.error("Could not save image", e);
		}
	}
}
