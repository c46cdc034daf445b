package com.torlelin.image.matcher;

/**
 * These are the point sampling regions used by {@link SimilarityMatcher}
 * 
 */
public enum SampleRegion {
  /**
   * center of rectangle.
   */
  NEAR_CENTER,
  /**
   * the rectangle around the center, reaching half the template size in each direction.
   */
  CENTER,
  /**
   * the whole rectangle.
   */
  OTHERS;
}
