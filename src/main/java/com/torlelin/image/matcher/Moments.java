package com.torlelin.image.matcher;

/**
 * Weighted centroid sums of an image for ColorGridMatcher: of the whole image (x, y) and of its
 * left, right, top and bottom halves. The same type holds the sums of the weights.
 */
public final class Moments {
	public double x;
	public double y;
	public double leftX;
	public double leftY;
	public double rightX;
	public double rightY;
	public double topX;
	public double topY;
	public double bottomX;
	public double bottomY;
}
