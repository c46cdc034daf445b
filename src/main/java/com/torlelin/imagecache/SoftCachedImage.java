package com.torlelin.imagecache;

import com.torlelin.recorder.ScreenshotFile;

import java.awt.image.BufferedImage;

import org.apache.log4j.Logger;

/**
 * After saving, keeps the image only softly and reloads it from the file once the soft reference
 * is cleared.
 */
public class SoftCachedImage  extends CachedImage
{
  private static Logger _log = Logger.getLogger(SoftCachedImage.class);
  
  public SoftCachedImage(BufferedImage paramBufferedImage)
  {
    this.image = paramBufferedImage;
    this.recorder = new ScreenshotFile(paramBufferedImage);
    SoftSaveThread localSoftSaveThread = new SoftSaveThread(this, "Save image to file");
    localSoftSaveThread.start();
  }
  
  /**
   * Deletes the saved file but leaves fileRef in place.
   */
  public final void removeFile() {
      if (this.fileRef != null) {
        deleteFile(this.fileRef);
      }
  }
  
  /**
   * Checks the strong image first, then the soft reference, then reloads from the file. A reload
   * installs a new soft reference.
   */
  public final BufferedImage getImage()
  {
    BufferedImage localImage = this.image;
    if (localImage != null) {
      return localImage;
    }
    BufferedImage localBufferedImage = ((SoftImageFile)this.fileRef).get();
    if (localBufferedImage != null) {
      return localBufferedImage;
    }
    localBufferedImage = this.recorder.getImage();
    if (localBufferedImage == null) {
      return null;
    }
    
      this.fileRef = new SoftImageFile(localBufferedImage, this.recorder.file);
      return ((SoftImageFile)this.fileRef).get();
  }
}
