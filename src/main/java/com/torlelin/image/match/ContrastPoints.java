/*
 * Holds the cached probe positions: two mapped points and two unmapped gaps.
 */
package com.torlelin.image.match;

import java.awt.Point;

class ContrastPoints
{
	public Point	firstPoint	= null;
	public Point	secondPoint	= null;
	public Point	firstGap	= null;
	public Point	secondGap	= null;
}
