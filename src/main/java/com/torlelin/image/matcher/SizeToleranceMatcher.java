/*
 * Hands both matching and preparation to the shared SimpleMatcher instance, so it gives the same
 * results under a different name. Each call goes through SimpleMatcher.getInstance(), which
 * creates that instance on first use.
 */
package com.torlelin.image.matcher;

import com.torlelin.image.ImageEntry;
import com.torlelin.image.MatchResult;

import java.awt.Point;
import java.awt.image.BufferedImage;

/**
 * This matcher hands matching and preparation over to the {@link SimpleMatcher} matcher
 * 
 */
public final class SizeToleranceMatcher extends AbstractColorMatcher
{
  // Fields =====================================================================================================================================

  private static SizeToleranceMatcher instance = null;

  // Constructors ===============================================================================================================================

  public static SizeToleranceMatcher getInstance()
  {
    if (instance == null)
      instance = new SizeToleranceMatcher();

    return instance;
  }

  private SizeToleranceMatcher()
  {
  }

  // Public =====================================================================================================================================
  @Override
  public final MatchResult match(BufferedImage image, ImageEntry template, Point position)
  {
    // SimpleMatcher.match casts the scan result to a map of points, which is what prepare below
    // returns.
    return SimpleMatcher.getInstance().match(image, template, position);
  }

  @Override
  public final String getName()
  {
    return "Size Tolerance";
  }

  /**
   * SimpleMatcher does not override prepare, so this yields the main-color point map from
   * AbstractColorMatcher.
   */
  @Override
  public final Object prepare(ImageEntry t)
  {
    // uses the simple matcher prepare
    return SimpleMatcher.getInstance().prepare(t);
  }
}
