/*
 * Holds the mutable render settings that ImageRendererBuilder writes and ImageRenderer reads.
 * Every setting starts null or false except scaleToWidth, which starts true, so scaling is on by
 * default.
 */
package com.torlelin.image.agent;

import com.torlelin.image.OverlayImage;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

class RenderOptions {
	Rectangle clip;
	Point origin;
	Point offset;
	Point anchor;
	boolean invertColors;
	boolean smoothing;
	boolean scaleToWidth;
	OverlayImage frame;
	Rectangle region;
	Dimension size;
	final ImageRendererBuilder owner;

	RenderOptions(ImageRendererBuilder owner) {
		this.owner = owner;
		this.clip = null;
		this.origin = null;
		this.offset = null;
		this.anchor = null;
		this.invertColors = false;
		this.smoothing = false;
		this.scaleToWidth = true;
		this.frame = null;
		this.region = null;
		this.size = null;
	}
}
