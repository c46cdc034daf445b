package com.torlelin.imagecache;

import com.torlelin.image.ImageUtils;
import com.torlelin.recorder.ScreenshotFile;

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

/**
 * Image moved to a temp file by a background thread after construction. After that it is read back
 * through imageFile.
 */
public class CachedImage
{
  protected static ReferenceQueue<CachedImage> queue = new ReferenceQueue<>();
  protected CachedFile fileRef = null;
  protected BufferedImage image = null;
  public ScreenshotFile imageFile = null;
  public BufferedImage thumbnail = null;
  static Logger _log = Logger.getLogger(CachedImage.class);
  
  /**
   * One low-priority daemon per class deletes the files of collected images. As a daemon it does
   * not keep the JVM alive.
   */
  static 
  {
    CleanupThread cleanupThread = new CleanupThread("Image Temporary Files cleanup");
    cleanupThread.setPriority(Thread.MIN_PRIORITY);
    cleanupThread.setDaemon(true);
    cleanupThread.start();
  }
  
  /**
   * Keeps the phantom references reachable. A reference object that is itself collected is never
   * enqueued, so its file would not be deleted.
   */
  protected static LinkedList<CachedFile> pendingRefs = new LinkedList<>();
  
  protected static void deleteFile(CachedFile fileRef){
    File f = fileRef.getFile();
    Calendar time = Calendar.getInstance();
    time.setTimeInMillis(f.lastModified());
    f.delete();
  }
  
  /**
   * For subclasses, which set image and imageFile and start their own save thread.
   */
  protected CachedImage(){
  }
  
  /**
   * Writes the in-memory image if it is still held. Otherwise, or if that write fails, copies the
   * saved file. Returns false only when both fail.
   */
  public final boolean saveToFile(File file)
  {
    BufferedImage heldImage = this.image;
    if (heldImage != null) {
      try
      {
        ImageUtils.writeImage(heldImage, file);
        return true;
      }
      catch (IOException e)
      {
        _log.error("Can't write file", e);
      }
    }
      try
      {
        FileUtils.copyFile(this.imageFile.file, file);
        return true;
      }
      catch (Exception e)
      {
        _log.error("Failed to copy file", e);
      }
    return false;
  }
  
  /**
   * The save thread runs concurrently, so image may become null at any time after this returns.
   */
  public CachedImage(BufferedImage image)
  {
    this.image = image;
    this.imageFile = new ScreenshotFile(image);
    SaveThread saveThread = new SaveThread(this, "Save image to file");
    saveThread.start();
  }
  
  /**
   * Crops first, using the whole image when the rectangle is null or lies fully outside. Sizing
   * then follows ThumbnailMode. thumbnail is left unchanged if imageFile has no image or a resize
   * fails.
   */
  public final void createThumbnail(Rectangle crop, Dimension size, int mode)
  {
    BufferedImage source = this.imageFile.getImage();
    if (source == null) {
      return;
    }
    if (crop == null) {
      crop = new Rectangle(source.getWidth(), source.getHeight());
    }
    // Only a rectangle entirely outside the image is replaced. Partial overlap goes to crop as it
    // is.
    if ((crop.x > source.getWidth()) || (crop.y > source.getHeight()) || (crop.x + crop.width < 0) || (crop.y + crop.height < 0))
    {
      _log.warn("Crop image isn't in image borders! Element recognition is problematic.");
      crop = new Rectangle(source.getWidth(), source.getHeight());
    }
    BufferedImage tempImage = ImageUtils.crop(source, crop);
    // Keeps the crop when it fits in both dimensions, e.g. 100x50 into 200x200. Otherwise it
    // resizes to exactly the target size.
    if (mode == ThumbnailMode.SHRINK_TO_FIT) {
      if ((crop.getHeight() <= size.height) && (crop.getWidth() <= size.width))
      {
        this.thumbnail = tempImage;
        return;
      }
      try
      {
        this.thumbnail = ImageUtils.resize(tempImage, size.width, size.height);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    // Resizes when either side is within the target. Keeps the crop only when both sides exceed
    // it.
    if (mode == ThumbnailMode.CROP_ONLY) 
    {  
        if ((crop.getHeight() <= size.height) || (crop.getWidth() <= size.width)) {  
            try  
            {  
              this.thumbnail = ImageUtils.resize(tempImage, size.width, size.height);  
            }  
            catch (Exception e)  
            {  
              e.printStackTrace();  
            }  
        } else {  
            this.thumbnail = tempImage;
            return;  
        }       
    }
    // Keeps the crop when it exceeds the target in both dimensions. Any other size is resized.
    if (mode == ThumbnailMode.ENLARGE_TO_FIT) {
      if ((crop.getHeight() > size.height) && (crop.getWidth() > size.width))
      {
        this.thumbnail = tempImage;
        return;
      }
      try
      {
        this.thumbnail = ImageUtils.resize(tempImage, size.width, size.height);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    if (mode == ThumbnailMode.FORCE_RESIZE)
    {
      try
      {
        this.thumbnail = ImageUtils.resize(tempImage, size.width, size.height);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Uses the in-memory image until the save thread clears it, then reads from imageFile.
   */
  public BufferedImage getImage()
  {
    BufferedImage heldImage = this.image;
    if (heldImage != null) {
      return heldImage;
    }
    return this.imageFile.getImage();
  }
}
