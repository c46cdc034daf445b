/*
 * Matches a template at a position in two passes: first the template pixels of its main color,
 * collected by the inherited prepare, then every template pixel. Each pass sums RGB distances and
 * stops as soon as the sum exceeds a budget scaled from the template's similarity percentage.
 * Passing both yields a found result.
 */
package com.torlelin.image.matcher;

import com.torlelin.image.ImageEntry;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.MatchResult;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.Map;

public final class SimpleMatcher
extends AbstractColorMatcher
{

  // Fields =====================================================================================================================================

  private static SimpleMatcher instance        = null;

  /**
   * Distance between black and white, used as the unit of both budgets.
   */
  private double               maxDifference = ImageUtils.colorDistance(0,0,0,255,255,255);

  // Constructors ===============================================================================================================================

  public static SimpleMatcher getInstance()
  {
    if (instance == null)
      instance = new SimpleMatcher();

    return instance;
  }

  private SimpleMatcher()
  {
  }

  // Public =====================================================================================================================================

  @Override
  public final MatchResult match(BufferedImage image, ImageEntry template, Point position)
  {
    // Turn the scan result into our implementation
    Collection<Point> points = ((Map<String, Point>)template.getScanResult()).values();

    // Rejects positions where the template would not fit, before any pixel is read.
    if (ImageUtils.fitsWithin(template.imageWrapper.getImage(), position, image) == false)
      return MatchResult.empty;

    // Integer division, e.g. similarity 80 gives 90 + 8 = 98, so main-color points may average 2%
    // of maxDifference; similarity 100 leaves a zero budget.
    int corner_tolerance = 90 + (template.similarity / 10);

    // The maximal divergence allowed for the main color points
    double max_divergence = points.size() * (maxDifference * ( (100 - corner_tolerance) / (double)100));

    // Iterate all main color points and compare them
    double divergence = 0;
    // With no main-color points the sum stays 0 and this pass always passes.
    for (Point point : points)
    {
      double new_divergence = pixelDifference(template, image, position, point);

      divergence += new_divergence;

      if (divergence > max_divergence)
        return MatchResult.empty;
    }

    // Roughly twice as loose as the first pass, e.g. similarity 80 gives 80 + 16 = 96, allowing 4%
    // per pixel.
    int inner_tolerance = 80 + (template.similarity / 5);

    // Set divergence to zero, and compute the divergence all of the image:
    divergence = 0;
    // Scaled by the full pixel count, since this pass visits every template pixel.
    max_divergence = (template.getWidth() * template.getHeight()) * (maxDifference * (100 - inner_tolerance) / (double)100);

    // Check the actual pixel data
    for (int y = 0; y < template.getHeight(); y++)
      for (int x = 0; x < template.getWidth(); x++)
      {
        double new_divergence = pixelDifference(template, image, position, new Point(x, y));
        divergence += new_divergence;

        if (divergence > max_divergence)
          return MatchResult.empty;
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
    return "Simple";
  }

  private static double pixelDifference(ImageEntry template, BufferedImage image, Point position, Point point)
  {
    // Alpha is masked off, so only the red, green and blue channels are compared.
    final int template_clr = template.imageWrapper.getImage().getRGB(point.x, point.y) & 0x00FFFFFF;
    final int target_color = image.getRGB(position.x + point.x, position.y + point.y) & 0x00FFFFFF;

    return ImageUtils.colorDistance((template_clr >> 16) & 0xFF, (template_clr >> 8) & 0xFF, 
        template_clr & 0xFF, 
        (target_color >> 16) & 0xFF, (target_color >> 8) & 0xFF, target_color & 0xFF);
  }
}
