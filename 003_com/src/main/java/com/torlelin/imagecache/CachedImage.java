/*
 * Keeps an image in memory until a background ImageSaveThread writes it to a temporary file
 * through ImageRecorder; after that the in-memory field is cleared and reads fall back to the
 * recorder. Each saved file gets a reference registered on a static queue. A daemon CleanupThread,
 * started once when the class loads, takes each enqueued reference, deletes its file and drops it
 * from a shared list. The class also crops and scales the source into a thumbnail according to a
 * ScaleMode.
 */
package com.torlelin.imagecache;

import com.torlelin.image.ImageUtils;
import com.torlelin.recorder.ImageRecorder;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.util.Calendar;
import java.util.LinkedList;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class CachedImage
{
	/**
	 * ImageSaveThread registers each TempFileRef with this queue, and CleanupThread blocks on it.
	 */
	protected static ReferenceQueue<CachedImage> cleanupQueue = new ReferenceQueue();
	protected FileCacheRef cacheRef = null;
	protected BufferedImage image = null;
	ImageRecorder imageFile = null;
	BufferedImage thumbnail = null;
	static Logger _log = Logger.getLogger(CachedImage.class);

    /**
     * Holds every registered ref. ImageSaveThread adds to it and CleanupThread removes from it,
     * and both do so under this list's lock.
     */
    protected static LinkedList<FileCacheRef> cacheRefs = new LinkedList<FileCacheRef>();


    static {
		Thread cleanupThread = new CleanupThread("Image Temporary Files cleanup");
		cleanupThread.setPriority(Thread.MIN_PRIORITY);
		// Marked as a daemon so that its endless loop does not keep the JVM from exiting.
		cleanupThread.setDaemon(true);
		cleanupThread.start();
	}


	protected static void deleteCacheFile(FileCacheRef ref)
	{
		File file = ref.getFile();
		Calendar gc = Calendar.getInstance();
		gc.setTimeInMillis(file.lastModified());
        file.delete();
    }


	/**
	 * For subclasses that set image and imageFile themselves.
	 */
	protected CachedImage(){}
	
	/**
	 * Writes the in-memory image while it is still present. If that image has been cleared, or the
	 * write throws, it copies the recorder's file instead. Returns false only when that copy
	 * fails.
	 */
	public boolean writeTo(File file)
	{
		// Read once into a local because the save thread may clear the field at any moment.
		BufferedImage img = image;
		if (img != null)
		try {
            ImageUtils.writeImage(img, file);
			return true;
		} catch (IOException ex) {
			_log.error("Can't write file", ex);
		}
		try {
			FileUtils.copyFile(imageFile.getFile(), file);
			return true;
		}
		catch (Exception ex) {
			_log.error("Failed to copy file", ex);
			return false;
		}
	}

	public File getFile()
	{
		return imageFile.getFile();
	}

	public CachedImage(BufferedImage image)
	{
		this.image = image;
		imageFile = new ImageRecorder(image);
		(new ImageSaveThread(this, "Save image to file")).start();
	}
	
	/**
	 * Reads the recorder's source image, so it still works after the in-memory copy is cleared.
	 * The thumbnail is left unchanged when the size is null, when no source exists, or when
	 * scaling throws. The size tests use the region, not the cropped result. For a 64x64
	 * thumbnail, a 100x100 region is scaled under SHRINK but kept under STRETCH. A 40x40 region is
	 * kept under SHRINK and scaled under STRETCH.
	 */
	public void fitToThumbnail(Rectangle region, Dimension thumbnailSize, ScaleMode scaleMode)
	{
		if (thumbnailSize == null)
			return;
		BufferedImage img = imageFile.getSourceImage();
		if(img == null)
			return;

		if (region == null) {
			region = new Rectangle(img.getWidth(), img.getHeight());
		}

		// Only a region lying wholly outside the image is replaced by the full image; a region
		// that partly overlaps goes to cropImage as given.
		if(region.x > img.getWidth() || region.y > img.getHeight() || region.x + region.width < 0 || region.y + region.height < 0 ) {
			_log.warn("Crop image isn't in image borders! Element recognition is problematic.");
			region = new Rectangle(img.getWidth(), img.getHeight());
		}

		BufferedImage cropped = ImageUtils.cropImage(img, region);
		switch (scaleMode)
		{
			case SHRINK:
				if (region.getHeight() <= thumbnailSize.height && region.getWidth() <= thumbnailSize.width)
				{
					thumbnail = cropped;
					break;
				}
				try {
					thumbnail = ImageUtils.scaleImage(cropped, thumbnailSize.width, thumbnailSize.height);
				} catch (Exception ex) {
					_log.warn("SHRINK: Failed on scaleToFeet()", ex);
				}
				break;
			case STRETCH:
				if ((region.getHeight() <= thumbnailSize.height) || (region.getWidth() <= thumbnailSize.width))
				{
					try {
					    thumbnail = ImageUtils.scaleImage(cropped, thumbnailSize.width, thumbnailSize.height);
				    } catch (Exception ex) {
						_log.warn("STRETCH: Failed on scaleToFeet()", ex);
				    }
					break;

				}
				thumbnail = cropped;
				break;
			case STRETCH_OR_CROP:
				if (!(region.getHeight() <= thumbnailSize.height) && !(region.getWidth() <= thumbnailSize.width))
				{
					thumbnail = cropped;
					break;
				}
				// A region that fits the thumbnail in at least one dimension is stretched.
				try {
					thumbnail = ImageUtils.scaleImage(cropped, thumbnailSize.width, thumbnailSize.height);
				} catch (Exception ex) {
					_log.warn("STRETCH_OR_CROP: Failed on scaleToFeet()", ex);
				}
				break;
			case STRETCH_OR_SHRINK:
				try {
					thumbnail = ImageUtils.scaleImage(cropped, thumbnailSize.width, thumbnailSize.height);
				} catch (Exception ex) {
					_log.warn("STRETCH_OR_SHRINK: Failed on scaleToFeet()", ex);
				}
				break;
		}
	}

	public BufferedImage getThumbnail()
	{
		return thumbnail;
	}
	
	public BufferedImage getImage()
	{
		BufferedImage img = image;
		if (img != null)
			return img;
		BufferedImage ret = imageFile.getSourceImage();
		return ret;
	}

}
