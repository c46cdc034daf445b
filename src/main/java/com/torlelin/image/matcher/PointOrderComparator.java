package com.torlelin.image.matcher;

import java.awt.Point;
import java.util.Comparator;

/**
 * Sorts points according to their location on the screen. Smallest "y" points first, then smallest "x".<br>
 * 
 */
final class PointOrderComparator
implements Comparator
{
  @Override
  public final int compare(Object o1, Object o2)
  {
    Point p1 = (Point)o1;
    Point p2 = (Point)o2;

    // Row first, then column, matching the row-by-row order collectPoints produces for its binary
    // search.
    if (((p1.y - p2.y)) == 0)
      return p1.x - p2.x;
    else
      return p1.y - p2.y;
  }
}
