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
 * through recorder.
 */
public class CachedImage
{
  protected static ReferenceQueue<CachedImage> queue = new ReferenceQueue<>();
  protected CachedFile fileRef = null;
  protected BufferedImage image = null;
  public ScreenshotFile recorder = null;
  public BufferedImage thumbnail = null;
  static Logger _log = Logger.getLogger(CachedImage.class);
  
  /**
   * One low-priority daemon per class deletes the files of collected images. As a daemon it does
   * not keep the JVM alive.
   */
  static 
  {
    CleanupThread localThread = new CleanupThread("Image Temporary Files cleanup");
    localThread.setPriority(1);
    localThread.setDaemon(true);
    localThread.start();
  }
  
  /**
   * Keeps the phantom references reachable. A reference object that is itself collected is never
   * enqueued, so its file would not be deleted.
   */
  protected static LinkedList<CachedFile> pendingRefs = new LinkedList<>();
  
  protected static void deleteFile(CachedFile paramCachedFile){
    File f = paramCachedFile.getFile();
    Calendar time = Calendar.getInstance();
    time.setTimeInMillis(f.lastModified());
    f.delete();
  }
  
  /**
   * For subclasses, which set image and recorder and start their own save thread.
   */
  protected CachedImage(){
  }
  
  /**
   * Writes the in-memory image if it is still held. Otherwise, or if that write fails, copies the
   * saved file. Returns false only when both fail.
   */
  public final boolean saveToFile(File paramFile)
  {
    BufferedImage localImage = this.image;
    if (localImage != null) {
      try
      {
        ImageUtils.writeImage(localImage, paramFile);
        return true;
      }
      catch (IOException localIOException)
      {
        _log.error("Can't write file", localIOException);
      }
    }
      try
      {
        FileUtils.copyFile(this.recorder.file, paramFile);
        return true;
      }
      catch (Exception localException)
      {
        _log.error("Failed to copy file", localException);
      }
    return false;
  }
  
  /**
   * The save thread runs concurrently, so image may become null at any time after this returns.
   */
  public CachedImage(BufferedImage paramBufferedImage)
  {
    this.image = paramBufferedImage;
    this.recorder = new ScreenshotFile(paramBufferedImage);
    SaveThread localSaveThread = new SaveThread(this, "Save image to file");
    localSaveThread.start();
  }
  
  /**
   * Crops first, using the whole image when the rectangle is null or lies fully outside. Sizing
   * then follows ThumbnailMode. thumbnail is left unchanged if recorder has no image or a resize
   * fails.
   */
  public final void createThumbnail(Rectangle paramRectangle, Dimension paramDimension, int paramInt)
  {
    BufferedImage localBufferedImage = this.recorder.getImage();
    if (localBufferedImage == null) {
      return;
    }
    if (paramRectangle == null) {
      paramRectangle = new Rectangle(localBufferedImage.getWidth(), localBufferedImage.getHeight());
    }
    // Only a rectangle entirely outside the image is replaced. Partial overlap goes to crop as it
    // is.
    if ((paramRectangle.x > localBufferedImage.getWidth()) || (paramRectangle.y > localBufferedImage.getHeight()) || (paramRectangle.x + paramRectangle.width < 0) || (paramRectangle.y + paramRectangle.height < 0))
    {
      _log.warn("Crop image isn't in image borders! Element recognition is problematic.");
      paramRectangle = new Rectangle(localBufferedImage.getWidth(), localBufferedImage.getHeight());
    }
    BufferedImage tempImage = ImageUtils.crop(localBufferedImage, paramRectangle);
    // Keeps the crop when it fits in both dimensions, e.g. 100x50 into 200x200. Otherwise it
    // resizes to exactly the target size.
    if (paramInt == ThumbnailMode.SHRINK_TO_FIT) {
      if ((paramRectangle.getHeight() <= paramDimension.height) && (paramRectangle.getWidth() <= paramDimension.width))
      {
        this.thumbnail = tempImage;
        return;
      }
      try
      {
        this.thumbnail = ImageUtils.resize(tempImage, paramDimension.width, paramDimension.height);
      }
      catch (Exception localException3)
      {
        localException3.printStackTrace();
      }
    }
    // Resizes when either side is within the target. Keeps the crop only when both sides exceed
    // it.
    if (paramInt == ThumbnailMode.CROP_ONLY) 
    {  
        if ((paramRectangle.getHeight() <= paramDimension.height) || (paramRectangle.getWidth() <= paramDimension.width)) {  
            try  
            {  
              this.thumbnail = ImageUtils.resize(tempImage, paramDimension.width, paramDimension.height);  
            }  
            catch (Exception localException)  
            {  
              localException.printStackTrace();  
            }  
        } else {  
            this.thumbnail = tempImage;
            return;  
        }       
    }
    // Keeps the crop when it exceeds the target in both dimensions. Any other size is resized.
    if (paramInt == ThumbnailMode.ENLARGE_TO_FIT) {
      if ((paramRectangle.getHeight() > paramDimension.height) && (paramRectangle.getWidth() > paramDimension.width))
      {
        this.thumbnail = tempImage;
        return;
      }
      try
      {
        this.thumbnail = ImageUtils.resize(tempImage, paramDimension.width, paramDimension.height);
      }
      catch (Exception localException4)
      {
        localException4.printStackTrace();
      }
    }
    if (paramInt == ThumbnailMode.FORCE_RESIZE)
    {
      try
      {
        this.thumbnail = ImageUtils.resize(tempImage, paramDimension.width, paramDimension.height);
      }
      catch (Exception localException2)
      {
        localException2.printStackTrace();
      }
    }
  }
  
  /**
   * Uses the in-memory image until the save thread clears it, then reads from recorder.
   */
  public BufferedImage getImage()
  {
    BufferedImage localImage = this.image;
    if (localImage != null) {
      return localImage;
    }
    return this.recorder.getImage();
  }
}
