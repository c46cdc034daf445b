package com.torlelin.image.matcher;

import com.torlelin.image.ImageEntry;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.MatchResult;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Similarity matcher: compares the pixels near the center first, then the center area, then the other pixels, with a growing divergence tolerance for
 * each tier.<br>
 * 
 */
public final class SimilarityMatcher extends AbstractColorMatcher
{
  // Fields =====================================================================================================================================

  private static SimilarityMatcher instance = null;

  // Constructors ===============================================================================================================================

  public static SimilarityMatcher getInstance()
  {
    if (instance == null)
      instance = new SimilarityMatcher();

    return instance;
  }

  private SimilarityMatcher()
  {
  }

  // Public =====================================================================================================================================

  @Override
  public synchronized final MatchResult match(BufferedImage image, ImageEntry template, Point position)
  {
    // The allowed average divergence per pixel
    double divergence_tolerance = (100 - (double)template.similarity) / 400;

    // Factor of the divergence tolerance for the widest tier
    final double divergence_factor = 4;

    // Tolerance is (100 - similarity) / 400; similarity 80 gives 0.05, allowing an average
    // divergence of 0.05 near the center, 0.15 over two tiers and 0.2 over all. The cap applies
    // only below similarity 0 and holds the widest tier at 1.
    if ((divergence_tolerance * divergence_factor) > 1)
      divergence_tolerance = 0.25;

    if (ImageUtils.fitsWithin(template.imageWrapper.getImage(), position, image) == false)
      return MatchResult.empty;

    // Turn the scan result into our implementation

    HashMap<SampleRegion, Point[]> scanned_points = (HashMap<SampleRegion, Point[]>)(template.getScanResult());
    // The scan result must come from this class's prepare; a missing near-center entry rejects
    // every position.
    Point[] points_near_center = scanned_points.get(SampleRegion.NEAR_CENTER);

    // If the array is empty, return no result
    if ((points_near_center == null) || (points_near_center.length == 0))
      return MatchResult.empty;

    double divergence = 0;
    for (Point point : points_near_center)
    {
      final int template_clr = template.imageWrapper.getImage().getRGB(point.x, point.y);
      final int target_color = image.getRGB(position.x + point.x, position.y + point.y);

      divergence += colorSimilarity(template_clr, target_color);

      // Divergence is never reset between tiers, and each limit scales with the points of all
      // tiers so far, so later tiers judge the cumulative average.
      if (divergence > divergence_tolerance * points_near_center.length)
        return MatchResult.empty;
    }

    // F1, F2 and F3 are average divergences that are only printed.
    double F1 = divergence / points_near_center.length;

    // Here we compute the divergence of the second tier:
    Point[] points_center = scanned_points.get(SampleRegion.CENTER);

    // If the array is missing, return no result; it is empty when the near-center points cover the template
    if (points_center == null)
      return MatchResult.empty;

    for (Point point : points_center)
    {
      final int template_clr = template.imageWrapper.getImage().getRGB(point.x, point.y);
      final int target_color = image.getRGB(position.x + point.x, position.y + point.y);

      divergence += colorSimilarity(template_clr, target_color);

      if (divergence > divergence_tolerance * 3 * (points_near_center.length + points_center.length))
        return MatchResult.empty;
    }

    double F2 = divergence / (points_near_center.length + points_center.length);

    // Here we compute the divergence of the third tier:
    Point[] points_others = scanned_points.get(SampleRegion.OTHERS);

    // Without other points, the first two tiers decide the match
    if ((points_others == null) || (points_others.length == 0))
    {
      // prepare leaves out OTHERS when the first two regions already cover the template, so that
      // case counts as a match.
      MatchResult outcome = new MatchResult();
      outcome.found = true;
      outcome.template = template;
      outcome.location = position;

      return outcome;
    }

    for (Point point : points_others)
    {
      final int template_clr = template.imageWrapper.getImage().getRGB(point.x, point.y);
      final int target_color = image.getRGB(position.x + point.x, position.y + point.y);

      divergence += colorSimilarity(template_clr, target_color);

      if (divergence > divergence_tolerance * divergence_factor * (points_near_center.length + points_center.length + points_others.length))
        return MatchResult.empty;
    }

    double F3 = divergence / (points_near_center.length + points_center.length + points_others.length);

    System.out.println("F1: " + F1);
    System.out.println("F2: " + F2);
    System.out.println("F3: " + F3);

    MatchResult outcome = new MatchResult();
    outcome.found = true;
    outcome.template = template;
    outcome.location = position;

    return outcome;
  }

  public static double colorSimilarity(int a, int b)
  {
    // Normalizes the RGB distance of the two colors to the range 0..1 (0 for equal colors)
    final double max_rgb = 256;
    // The maximum is sqrt(3) * 256, about 443.4; black against white gives 441.7 / 443.4, about
    // 0.996, so the result stays just below 1.
    final double max_divergence = Math.sqrt(3) * max_rgb;

    // Alpha is masked off, so only RGB counts; the green and red differences are shifted down to
    // 0..255.
    final int blue_dif = (int)Math.abs((a & 0x000000FF) - (b & 0x000000FF));
    final int green_dif = (int)Math.abs((a & 0x0000FF00) - (b & 0x0000FF00)) >> 8;
    final int red_dif = (int)Math.abs((a & 0x00FF0000) - (b & 0x00FF0000)) >> 16;

    final double rgb_divergence = Math.sqrt( ( (blue_dif * blue_dif) + (green_dif * green_dif) + (red_dif * red_dif)));

    // Equals rgb_divergence / max_divergence.
    return (1 - ((max_divergence - rgb_divergence) / max_divergence));
  }

  @Override
  public final String getName()
  {
    return "Similarity";
  }

  @Override
  public final Object prepare(ImageEntry template)
  {
    int center_x = template.getWidth() / 2;
    int center_y = template.getHeight() / 2;

    // The near-center region is the 3x3 square around the center, clipped at the edges; a 10x6
    // template gives x 4..6 and y 2..4.
    int from_x = Math.max(center_x - 1, 0);
    int from_y = Math.max(center_y - 1, 0);

    int to_x = Math.min(center_x + 1, template.getWidth() - 1);
    int to_y = Math.min(center_y + 1, template.getHeight() - 1);

    HashMap<SampleRegion, Point[]> scanned_points = new HashMap<SampleRegion, Point[]>();

    // Find near center points
    Point[] points_near_center = collectPoints(from_x, from_y, to_x, to_y);
    scanned_points.put(SampleRegion.NEAR_CENTER, points_near_center);

    // If there are no near center points, return the scanned points
    if (points_near_center.length == 0)
      return scanned_points;

    // Find center points
    from_x = Math.max(center_x - (template.getWidth() / 2), 0);
    // The center region spans half the size each way; a 10x6 template gives x 0..9 (clipped from
    // 10) and y 0..5 (clipped from 6).
    from_y = Math.max(center_y - (template.getHeight() / 2), 0);

    to_x = Math.min(center_x + (template.getWidth() / 2), template.getWidth() - 1);
    to_y = Math.min(center_y + (template.getHeight() / 2), template.getHeight() - 1);

    // Exclusion arrays must be sorted by PointOrderComparator for the binary search; the
    // row-by-row output of collectPoints already is.
    Point[] points_center = collectPoints(from_x, from_y, to_x, to_y, points_near_center);
    scanned_points.put(SampleRegion.CENTER, points_center);

    // If there are no center points, or they already cover the template, return the scanned points
    if ((points_center.length == 0) || (((points_center.length + points_near_center.length)) >= (template.getWidth() * template.getHeight())))
      return scanned_points;

    // Other groups
    Point[] other_points = collectPoints(0, 0, template.getWidth() - 1, template.getHeight() - 1, points_center, points_near_center);
    scanned_points.put(SampleRegion.OTHERS, other_points);

    return scanned_points;
  }

  // Private ====================================================================================================================================

  /**
   * Collects all points in the given sampling rectangle, row by row.
   * 
   * @param exclude_points
   *          sorted point arrays that each point is searched in
   */
  private static Point[] collectPoints(int from_x, int from_y, int to_x, int to_y, Point[]... exclude_points)
  {
    ArrayList<Point> points = new ArrayList<Point>();

    // One Point is reused for the lookups; only clones are stored, so the returned points don't
    // share it.
    Point temp_point = new Point();
    for (int y = from_y; y <= to_y; y++)
      next_point:
      for (int x = from_x; x <= to_x; x++)
      {
        temp_point.setLocation(x, y);

        // Search the point in the given sorted arrays
        for (Point[] exclude_point_array : exclude_points)
          if (Arrays.binarySearch(exclude_point_array, temp_point, new PointOrderComparator()) >= 0)
            continue next_point;

        points.add((Point)temp_point.clone());
      }

    return points.toArray(new Point[0]);
  }
}
