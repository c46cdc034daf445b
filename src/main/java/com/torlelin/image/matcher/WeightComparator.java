/*
 * Orders WeightedPoint objects by descending weight so sorting puts the heaviest first; equal
 * weights compare as 0, and the constructor argument is ignored.
 */
package com.torlelin.image.matcher;

import java.util.Comparator;

// WeightComparator ===========================================================================================================================

final class WeightComparator
implements Comparator
{
  WeightComparator(AdvanceSimilarityMatcher advanceSimilarityMatcher)
  {
  }

  @Override
  public final int compare(Object o1, Object o2)
  {
    WeightedPoint w1 = (WeightedPoint)o1;
    WeightedPoint w2 = (WeightedPoint)o2;

    if (w1.weight > w2.weight)
      return -1;
    else if (w1.weight < w2.weight)
      return 1;
    else
      return 0;
  }
};
