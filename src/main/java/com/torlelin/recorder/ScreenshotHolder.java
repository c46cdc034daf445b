package com.torlelin.recorder;

import com.torlelin.image.ImageUtils;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public final class ScreenshotHolder
{
  BufferedImage sourceImage;
  BufferedImage cachedImage = null;
  Rectangle rec;
  
  public final void setSourceImage(BufferedImage image)
  {
    sourceImage = image;
    cachedImage = null;
    // The crop rectangle defaults to the full first image, and later images keep it.
    if (rec == null) {
      rec = new Rectangle(0, 0, image.getWidth(), image.getHeight());
    }
  }
  
  public final BufferedImage getImage()
  {
    // Cropped only once. Setting a new source clears this cache, so the new image is cropped
    // on the next call.
    if (cachedImage == null) {
      cachedImage = ImageUtils.crop(sourceImage, rec);
    }
    return cachedImage;
  }
}
