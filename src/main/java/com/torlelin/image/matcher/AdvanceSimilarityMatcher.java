package com.torlelin.image.matcher;

import com.torlelin.image.ImageEntry;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.MatchResult;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Collections;

/**
 * This matcher weighs every pixel by its color and by its distance from the center of the template, and compares the pixels in groups of ten, from the
 * heaviest down. Translucent pixels that are close to the main color of the template are skipped.
 *   
 */
public final class AdvanceSimilarityMatcher
extends AbstractColorMatcher
{
  // Fields =====================================================================================================================================

  private static AdvanceSimilarityMatcher instance                                                                                                 = null;

  /**
   * The minimal weight a pixel gets from its color
   */
  private double                          colorFloor                                                                                               = 0.3;

  /**
   * The minimal weight a pixel gets from its distance to the center
   */
  private double                          distanceFloor                                                                                            = 0.20;

  // Constructors ===============================================================================================================================

  public static AdvanceSimilarityMatcher getInstance()
  {
    if (instance == null)
      instance = new AdvanceSimilarityMatcher();

    return instance;
  }

  private AdvanceSimilarityMatcher()
  {
  }

  // Public =====================================================================================================================================

  @Override
  public final MatchResult match(BufferedImage image, ImageEntry template, Point position)
  {
    // similarity is a percentage; 90 gives 0.9, so each group may diverge by 10% of its cumulative
    // weight.
    final double similarity = (double)template.similarity / 100;

    if (ImageUtils.fitsWithin(template.imageWrapper.getImage(), position, image) == false)
      return MatchResult.empty;

    // Turn the scan result into our implementation
    SimilarityModel model = (SimilarityModel)template.getScanResult();

    // Next, we compute the dissimilarity quotient of the two images:
    double divergence = 0;

    // A mainColor of Integer.MAX_VALUE means not computed yet; the first palette entry is then
    // written back into the template, and 0 is used when there is no image.
    final int target_color = (template.mainColor == Integer.MAX_VALUE) ? ((template.imageWrapper == null) ? 0 :
        (template.mainColor = ImageUtils.getPalette(template.imageWrapper.getImage())[0].getRGB()))
        : (template.mainColor);

    // Index of the next weighted point to compare
    int group_divergence = 0;
    // Divergence and the point index carry over between groups; each limit is checked against the
    // running sum, so a heavy early group can reject before lighter points are read.
    for (int i = 0; i < model.groups.size(); i++)
    {
      WeightGroup group = model.groups.get(i);

      double max_group_divergence = group.cumulativeWeight * (1 - similarity);

      for (; group_divergence < group.endIndex; group_divergence++)
      {
        WeightedPoint weighted_point = model.weightedPoints.get(group_divergence);

        final int template_clr = template.imageWrapper.getImage().getRGB(weighted_point.position.x, weighted_point.position.y);

        // Consider the edges as non significant border
        if ((((template_clr >>> 24) / (double)255) < 0.6))
        {
          // Template pixels with alpha under 0.6 (below about 153 of 255) are skipped when the
          // screen pixel differs from the main color by more than 0.16.
          final double edge_sim = SimilarityMatcher.colorSimilarity(image.getRGB(position.x + weighted_point.position.x, position.y + weighted_point.position.y), target_color);

          if (edge_sim > .16)
            continue;
        }

        // colorSimilarity is 0 for equal colors, so only differing pixels add divergence, scaled
        // by their weight.
        divergence += SimilarityMatcher.colorSimilarity(template.imageWrapper.getImage().getRGB(weighted_point.position.x, weighted_point.position.y), image.getRGB(position.x + weighted_point.position.x, position.y + weighted_point.position.y)) * weighted_point.weight;

        if (divergence > max_group_divergence)
          return MatchResult.empty;
      }
    }
    
    template.cachedResult = (divergence > 0) ? null : null;

    MatchResult outcome = new MatchResult();
    outcome.found = true;
    outcome.template = template;
    outcome.location = position;

    return outcome;
  }

  @Override
  public final String getName()
  {
    return "Advance Similarity";
  }

  /**
   * Weighs every pixel of the template, sorts the pixels by weight and splits them into groups of ten with their cumulative weight
   */
  @Override
  public final Object prepare(ImageEntry template)
  {
    SimilarityModel model = new SimilarityModel();

    BufferedImage image = template.imageWrapper.getImage();

    // Compute the dominant border color
    model.averageColor = ImageUtils.getDominantBorderColor(image);

    // For a 10x6 template the center is (5, 3) and the farthest corner lies sqrt(34), about 5.83,
    // away.
    int center_x = template.getWidth() / 2;
    int center_y = template.getHeight() / 2;

    // Find the maximal distance of pixel from center
    double max_distance = Math.sqrt(Math.pow(center_x, 2) + Math.pow(center_y, 2));

    // Every pixel becomes a weighted point, so the model holds width times height entries.
    for (int y = 0; y < image.getHeight(); y++)
      for (int x = 0; x < image.getWidth(); x++)
      {
        // We consider the pixels to be more important if they near center of the image. We consider color significant and insignificant pixels.
        // We also consider the distance of a pixel from the dominant color of the border pixels

        // Compute the color weight
        double color_weight = colorFloor + (SimilarityMatcher.colorSimilarity(model.averageColor, image.getRGB(x, y)) * (1 - colorFloor));

        // Color weight runs from 0.3 for pixels matching the border color up to about 1.0 for the
        // most distant colors.
        if ((image.getRGB(x, y) & 0x00FFFFFF) == 0xFFFFFF)
          color_weight /= 2; // Bisection. White color is unimportant color

        // Compute distance from center
        double distance = Math.sqrt(Math.pow(Math.abs(x - center_x), 2) + Math.pow(Math.abs(y - center_y), 2));

        // Distance weight is 1.0 at the center and 0.2 at the farthest corner; the stored weight
        // is the product of both.
        double distance_weight = distanceFloor + ((1 - (distance / max_distance)) * (1 - distanceFloor));

        WeightedPoint weighted_point = new WeightedPoint();
        weighted_point.position = new Point(x, y);
        weighted_point.weight = color_weight * distance_weight;

        model.weightedPoints.add(weighted_point);
      }

    // Sort all points, heaviest first
    Collections.sort(model.weightedPoints, new WeightComparator(this));

    // Weight groups
    int from = 0;
    // cumulative is never reset, so each group's weight includes all heavier groups before it.
    double cumulative = 0;
    // Full groups end at 10, 20 and so on, strictly below the point count; 25 points give ends 10,
    // 20 and a final 25, while 20 points give 10 and a final 20.
    for (int i = 10; i < model.weightedPoints.size(); i += 10)
    {
      WeightGroup group = new WeightGroup();
      group.endIndex = i;

      for (int cumulative_index = i - 10; cumulative_index < i; cumulative_index++)
        cumulative += model.weightedPoints.get(cumulative_index).weight;

      group.cumulativeWeight = cumulative;
      model.groups.add(group);

      from = i;
    }

    // Add the last group, whose weight is the running total over all points
    WeightGroup group = new WeightGroup();
    // The last group always exists, even with ten points or fewer, where it covers all of them.
    group.endIndex = model.weightedPoints.size();

    for (int cumulative_index = from; cumulative_index < model.weightedPoints.size(); cumulative_index++)
    {
      cumulative += model.weightedPoints.get(cumulative_index).weight;
      group.cumulativeWeight = cumulative;
    }

    model.groups.add(group);

    return model;
  }
}
