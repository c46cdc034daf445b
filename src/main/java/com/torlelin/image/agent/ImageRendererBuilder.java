/*
 * Collects render settings into one RenderOptions object and gives it to a new ImageRenderer on
 * build. Point and Rectangle arguments are cloned, so later changes to them do not reach the
 * options, and passing null clears a setting.
 */
package com.torlelin.image.agent;

import com.torlelin.image.OverlayImage;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

public class ImageRendererBuilder {
	private final RenderOptions options;

	public ImageRendererBuilder() {
		this.options = new RenderOptions(this);
	}

	public ImageRendererBuilder setBounds(Rectangle bounds) {
		options.clip = bounds == null ? null : (Rectangle) bounds.clone();
		return this;
	}

	public ImageRendererBuilder setOrigin(Point origin) {
		options.origin = origin == null ? null : (Point) origin.clone();
		return this;
	}

	public ImageRendererBuilder setOffset(Point offset) {
		options.offset = offset == null ? null : (Point) offset.clone();
		return this;
	}

	public ImageRendererBuilder setAnchor(Point anchor) {
		options.anchor = anchor == null ? null : (Point) anchor.clone();
		return this;
	}

	public ImageRendererBuilder setInvertColors(boolean invertColors) {
		options.invertColors = invertColors;
		return this;
	}

	public ImageRendererBuilder setSmoothing(boolean smoothing) {
		options.smoothing = smoothing;
		return this;
	}

	public ImageRendererBuilder setScaleToWidth(boolean scaleToWidth) {
		options.scaleToWidth = scaleToWidth;
		return this;
	}

	public ImageRendererBuilder setFrame(OverlayImage frame) {
		// Wraps a new OverlayImage built from the frame's source, width and height.
		options.frame = frame == null ? null : OverlayImage.builder()
				.source(frame.getSource())
				.width(frame.getWidth())
				.height(frame.getHeight())
				.build();
		return this;
	}
	
	/**
	 * Region and size are stored as new objects built from the given numbers. Nothing is
	 * validated, so zero or negative sizes pass straight through to the renderer.
	 */
	public ImageRendererBuilder setRegion(int x, int y, int width, int height) {
		options.region = new Rectangle(x, y, width, height);
		return this;
	}

	public ImageRendererBuilder setSize(int width, int height) {
		options.size = new Dimension(width, height);
		return this;
	}

	/**
	 * The renderer receives this builder's own options object. Setter calls after build therefore
	 * also change renderers already built, and several builds share one set of options.
	 */
	public ImageRenderer build() {
		return new ImageRenderer(options);
	}
}
