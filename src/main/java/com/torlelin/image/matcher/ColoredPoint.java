/*
 * Pairs a pixel position with an integer color value.
 */
package com.torlelin.image.matcher;

import java.awt.Point;

final class ColoredPoint
{
  public int   color;

  public Point position;
}
