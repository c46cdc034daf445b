/*
 * Orders grid cells by ascending gray value, so a sort puts the darkest cell first and the
 * brightest last.
 */
package com.torlelin.image.match;

import java.util.Comparator;

class ColorComparator implements Comparator
{
	final ColorGridMatcher	owner;

	ColorComparator(ColorGridMatcher owner)
	{
		this.owner = owner;
	}

	public int compareByColor(GridCell o1, GridCell o2)
	{
		return o1.color - o2.color;
	}

	public int compare(Object arg0, Object arg1)
	{
		return compareByColor((GridCell) arg0, (GridCell) arg1);
	}
}
