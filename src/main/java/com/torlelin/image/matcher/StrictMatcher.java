/*
 * Accepts a position only when the template matches the image exactly there. It first compares the
 * main-color points from the inherited prepare by full ARGB equality, then compares every template
 * pixel through ImageUtils.sameRgb in row order. Any mismatch ends the check with
 * MatchResult.empty.
 */
package com.torlelin.image.matcher;

import com.torlelin.image.ImageEntry;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.MatchResult;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.Map;

public final class StrictMatcher
extends AbstractColorMatcher
{
  // Fields =====================================================================================================================================

  private static StrictMatcher instance                                                                                                        = null;

  // Constructors ===============================================================================================================================

  public static StrictMatcher getInstance()
  {
    if (instance == null)
      instance = new StrictMatcher();

    return instance;
  }

  private StrictMatcher()
  {
  }

  // Public =====================================================================================================================================

  @Override
  public final MatchResult match(BufferedImage image, ImageEntry template, Point position)
  {
    // Let's check the main color points first:

    // Iterate all main color points and compare them
    Iterator<Point> point_iterator = ((Map<String, Point>)template.getScanResult()).values().iterator();
    // Checked before any pixel is read so the offsets below stay inside the image.
    if (!ImageUtils.fitsWithin(template.imageWrapper.getImage(), position, image)) {
      return MatchResult.empty;
    }
    while (point_iterator.hasNext())
    {
      Point point = point_iterator.next();
      // Raw int comparison, so alpha must match too.
      if (template.imageWrapper.getImage().getRGB(point.x, point.y) != image.getRGB(position.x + point.x, position.y + point.y))
        return MatchResult.empty;
    }

    // Second phase is to check the actual pixel data:
    for (int y = 0; y < template.getHeight(); y++)
      for (int x = 0; x < template.getWidth(); x++)
      {
        int rgb = image.getRGB(position.x + x, position.y + y);
        if (ImageUtils.sameRgb(template.imageWrapper.getImage().getRGB(x, y), rgb) == false)
          return MatchResult.empty;

        // Static counter shared by all AbstractColorMatcher subclasses; it also grows for pixels
        // of positions that later fail, so it counts compared pixels rather than matches.
        matchedPixels++;
      }

    MatchResult outcome = new MatchResult();
    outcome.found = true;
    outcome.template = template;
    outcome.location = position;

    return outcome;
  }

  @Override
  public final String getName()
  {
    return "Strict";
  }
}
