/*
 * Bundles the sorted gray cells, the centroids and the non-white pixel count that match uses.
 */
package com.torlelin.image.match;

class GridTemplate
{
	public GridCell[]	cells		= null;
	public GridStats	stats		= null;
	public int			pixelCount	= 0;
}
