/*
 * Like CachedImage, except that after saving it keeps the image only through a soft reference. The
 * garbage collector may drop it under memory pressure, and getImage then reloads it from the file.
 */
package com.torlelin.imagecache;

import com.torlelin.recorder.ScreenshotFile;

import java.awt.image.BufferedImage;

import org.apache.log4j.Logger;

public class SoftCachedImage  extends CachedImage
{
  private static Logger _log = Logger.getLogger(SoftCachedImage.class);
  
  public SoftCachedImage(BufferedImage image)
  {
    this.image = image;
    this.imageFile = new ScreenshotFile(image);
    SoftSaveThread saveThread = new SoftSaveThread(this, "Save image to file");
    saveThread.start();
  }
  
  /**
   * fileRef stays null until the save thread finishes, so a call before then deletes nothing.
   */
  public final void removeFile() {
      if (this.fileRef != null) {
        deleteFile(this.fileRef);
      }
  }
  
  public final BufferedImage getImage()
  {
    BufferedImage heldImage = this.image;
    if (heldImage != null) {
      return heldImage;
    }
    // This is reached only after the save thread has set fileRef and cleared image. The cast
    // relies on fileRef always being a SoftImageFile here.
    BufferedImage softImage = ((SoftImageFile)this.fileRef).get();
    if (softImage != null) {
      return softImage;
    }
    softImage = this.imageFile.getImage();
    if (softImage == null) {
      return null;
    }
    
      // A reloaded image is wrapped in a fresh soft reference, so later calls can skip the disk
      // until it is collected again.
      this.fileRef = new SoftImageFile(softImage, this.imageFile.file);
      return ((SoftImageFile)this.fileRef).get();
  }
}
