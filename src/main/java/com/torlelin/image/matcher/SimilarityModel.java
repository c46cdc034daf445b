/*
 * Holds what AdvanceSimilarityMatcher.prepare builds: pixels sorted heaviest first, their groups
 * with running weight totals, and the dominant border color.
 */
package com.torlelin.image.matcher;

import java.util.ArrayList;

// SimilarityModel ============================================================================================================================

final class SimilarityModel
{
  public ArrayList<WeightGroup>   groups         = new ArrayList<WeightGroup>();
  
  public ArrayList<WeightedPoint> weightedPoints = new ArrayList<WeightedPoint>();
  
  public int                      averageColor   = -1;
}
