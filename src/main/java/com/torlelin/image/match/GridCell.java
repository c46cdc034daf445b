/*
 * Pairs a template pixel position with its averaged gray value, for sorting.
 */
package com.torlelin.image.match;

import java.awt.Point;

class GridCell
{
	public Point	position;
	public int		color;
}
