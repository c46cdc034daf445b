/*
 * CachedImage variant whose file is removed by releaseCache or at JVM exit. getImage tries the
 * in-memory image first, then the DiskImageRef set by SavingImageThread. Failing both, it reloads
 * from the recorder and wraps the result in a new DiskImageRef.
 */
package com.torlelin.imagecache;

import com.torlelin.recorder.ImageRecorder;

import java.awt.image.BufferedImage;

import org.apache.log4j.Logger;

public class SavingImage extends CachedImage {
	private static Logger _log = Logger.getLogger(SavingImage.class);
	
	public SavingImage(BufferedImage image)
	{
		this.image = image;
		imageFile = new ImageRecorder(image);
		(new SavingImageThread(this, "Save image to file")).start();
	}
	
	/**
	 * Does nothing until saving has finished, as cacheRef exists only then.
	 */
	public void releaseCache()
	{
		if (cacheRef != null)
			deleteCacheFile(cacheRef);
	}
	
	@Override
	public BufferedImage getImage() {
		BufferedImage img = image;
		if (img != null)
			return img;
		// SavingImageThread assigns cacheRef before it clears image.
		img = ((DiskImageRef)cacheRef).get();
		if (img != null)
			return img;
		img = imageFile.getSourceImage();
		if (img == null)
			return null;
		cacheRef = new DiskImageRef(img, imageFile.getFile());
		return ((DiskImageRef)cacheRef).get();
	}

}
