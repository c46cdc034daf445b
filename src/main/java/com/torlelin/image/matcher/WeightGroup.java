/*
 * End index and running weight total of one point group.
 */
package com.torlelin.image.matcher;

final class WeightGroup
{
  public double cumulativeWeight = 0;

  public int    endIndex         = 0;
}
