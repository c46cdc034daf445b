/*
 * Links a reference-held cached image to the file that backs it.
 */
package com.torlelin.imagecache;

import java.io.File;

public abstract interface CachedFile
{
  public abstract File getFile();
  
  public abstract void clear();
}
