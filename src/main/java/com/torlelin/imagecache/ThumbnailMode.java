/*
 * Integer constants for the createThumbnail sizing modes. copyValues returns a clone, so callers
 * cannot change MODES.
 */
package com.torlelin.imagecache;

public final class ThumbnailMode
{
  public static final int CROP_ONLY = 1;
  public static final int SHRINK_TO_FIT = 2;
  public static final int ENLARGE_TO_FIT = 3;
  public static final int FORCE_RESIZE = 4;
  private static final int[] MODES = { 1, 2, 3, 4 };
  
  public static int[] copyValues()
  {
    return (int[])MODES.clone();
  }
}
