/*
 * Holds weighted centroid coordinates for a whole image and for its left, right, top and bottom
 * halves.
 */
package com.torlelin.image.match;

class GridStats
{
	public double	x		= 0;
	public double	y		= 0;
	public double	leftX	= 0;
	public double	leftY	= 0;
	public double	rightX	= 0;

	public double	rightY	= 0;
	public double	topX	= 0;
	public double	topY	= 0;
	public double	bottomX	= 0;

	public double	bottomY	= 0;
}
