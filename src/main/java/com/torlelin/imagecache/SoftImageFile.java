/*
 * A soft reference to the decoded image, plus a copy of its backing file path. getFile still works
 * after the image has been collected.
 */
package com.torlelin.imagecache;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.ref.SoftReference;

public final class SoftImageFile extends SoftReference<BufferedImage> implements CachedFile
{
  private File file;
  
  public final File getFile()
  {
    return this.file;
  }
  
  public final void clear()
  {
    super.clear();
  }
  
  public SoftImageFile(BufferedImage image, File file)
  {
    super(image);
    this.file = new File(file.getPath());
  }
}
