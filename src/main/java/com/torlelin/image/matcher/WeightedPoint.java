package com.torlelin.image.matcher;

import java.awt.Point;

// WeightedPoint ==============================================================================================================================

final class WeightedPoint
{
  /**
   * Pixel coordinates relative to the template's top-left corner.
   */
  public Point position;

  /**
   * The weight of this point
   */
  double weight = 0;
}
