/*
 * Describes a capture area, either a rectangle or the full screen, with an x offset, reverse flag
 * and tag.
 */
package com.torlelin.recorder;

import java.awt.Rectangle;

final class RegionSpec {
	public boolean fullScreen = false;
	public Rectangle rec = null;
	public boolean reverse = false;
	public int xOffset = 0;
	public String tag = null;

	public RegionSpec(Rectangle region, boolean fullScreen) {
		this.rec = region;
		this.fullScreen = fullScreen;
	}
}
