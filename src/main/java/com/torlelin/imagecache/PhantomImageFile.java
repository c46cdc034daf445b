/*
 * A phantom reference to a CachedImage that remembers its temp file. When the image becomes
 * unreachable, it is enqueued on the given queue so the cleanup thread can delete the file.
 */
package com.torlelin.imagecache;

import java.io.File;
import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;

public final class PhantomImageFile extends PhantomReference<CachedImage> implements CachedFile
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
  
  public PhantomImageFile(CachedImage image, ReferenceQueue<CachedImage> queue, File file)
  {
    super(image, queue);
    this.file = file;
  }
}
