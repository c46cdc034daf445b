/*
 * Scales a rectangle by a fixed factor and, when the screen is rotated, moves the result into
 * rotated-screen coordinates; all three settings are fixed at construction.
 */
package com.torlelin.device;

import com.torlelin.geometry.RectangleMapper;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * Maps rectangles by scaling them and, when rotated, swapping them into the rotated screen.
 */
class RotatingScaleTransform implements RectangleMapper {
	private double scale;
	private boolean rotated;
	private Dimension screenSize;

	RotatingScaleTransform(double scale, boolean rotated, Dimension screenSize) {
		this.scale = scale;
		this.rotated = rotated;
		this.screenSize = screenSize;
	}

	@Override
	public Rectangle map(Rectangle rect) {
		int x = rect.x;
		int y = rect.y;
		int width = rect.width;
		int height = rect.height;
		double newX = x * scale;
		double newY = y * scale;
		double newWidth = width * scale;
		double newHeight = height * scale;
		// Rotated: after scaling, (x, y, w, h) becomes (y, screenHeight − x − w, h, w). E.g. scale
		// 2, rect (10, 20, 30, 40) and height 1000 give (40, 920, 80, 60).
		if (rotated) {
			return new Rectangle((int) newY, (int) (screenSize.height - newX - newWidth), (int) newHeight,
					(int) newWidth);
		} else {
			// The unrotated values are truncated toward zero, as the final casts also do.
			newX = (int) newX;
			newY = (int) newY;
			newWidth = (int) newWidth;
			newHeight = (int) newHeight;
		}
		return new Rectangle((int) newX, (int) newY, (int) newWidth, (int) newHeight);
	}

}
