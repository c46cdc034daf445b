/*
 * Contract with two lookups keyed by zone and element name within a search rectangle: one waits up
 * to a timeout and returns a map, the other returns an int.
 */
package com.torlelin.image.agent;

import java.awt.Rectangle;
import java.util.Map;

public abstract interface ElementFinder
{
  public abstract Map<?, Object> waitForElement(String zone, String element, int index, int timeout, Rectangle searchRect, ElementType2 elementType, boolean flag, String text, boolean secondFlag, boolean thirdFlag, Rectangle clipRect);
  
  public abstract int getElementCountInt(String zone, String element, Rectangle searchRect);
}
