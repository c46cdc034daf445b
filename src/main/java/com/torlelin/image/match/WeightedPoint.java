/*
 * A template pixel location paired with its matching weight.
 */
package com.torlelin.image.match;

import java.awt.Point;

class WeightedPoint {
    public Point location;
    double rate = 0.0;
}
