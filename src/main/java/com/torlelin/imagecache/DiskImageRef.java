package com.torlelin.imagecache;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.ref.SoftReference;

/**
 * Keeps the image in memory while memory allows; the file keeps it after that.
 */
class DiskImageRef extends SoftReference<BufferedImage> implements FileCacheRef {
	private final File file;

	DiskImageRef(BufferedImage image, File file) {
		super(image);
		this.file = file;
	}

	@Override
	public File getFile() {
		return file;
	}
}
