package com.torlelin.image.matcher;

import com.torlelin.image.ImageEntry;
import com.torlelin.image.Matcher2;

import java.awt.Point;
import java.util.LinkedHashMap;

/**
 * This is an abstract class for matchers that depends on the image to contains a main color that the image itself depends on. An example of a matcher like this matcher is the {@link SimpleMatcher}
 * matcher
 * 
 */
public abstract class AbstractColorMatcher
implements Matcher2
{
  /** The amount of pixels matched so far */
  protected static long matchedPixels = 0;

  /**
   * Collects all pixels of the template that have its main color, keyed by the point's string form
   */
  @Override
  public Object prepare(ImageEntry template)
  {
    // Insertion order keeps the points row by row, top to bottom, which is the order match walks
    // them.
    LinkedHashMap<String, Point> scanned_points = new LinkedHashMap<String, Point>();

    // Alpha is masked off so only RGB decides; the map is empty if no pixel has the main color.
    final int target_color = template.getMainColor() & 0x00FFFFFF;

    // For every pixel of the image, check whether it matches the given color:
    for (int y = 0; y < template.imageWrapper.getImage().getHeight(); y++)
      for (int x = 0; x < template.imageWrapper.getImage().getWidth(); x++)
      {
        if (target_color == (template.imageWrapper.getImage().getRGB(x, y) & 0x00FFFFFF))
        {
          Point point = new Point(x, y);
          // The string key makes each coordinate appear once.
          scanned_points.put(point.toString(), point);
        }
      }

    return scanned_points;
  }
}
