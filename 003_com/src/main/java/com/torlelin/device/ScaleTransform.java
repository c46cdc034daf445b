package com.torlelin.device;

import com.torlelin.geometry.RectangleMapper;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * Maps rectangles by scaling them.
 */
class ScaleTransform implements RectangleMapper {
	private double scale;

	// Only the scale is used; rotation and screen size are ignored.
	ScaleTransform(double scale, boolean rotated, Dimension screenSize) {
		this.scale = scale;
	}

	/**
	 * Each value is scaled, then truncated toward zero. With scale 0.5, rect (3,5,7,9) becomes
	 * (1,2,3,4).
	 */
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
		newX = (int) newX;
		newY = (int) newY;
		newWidth = (int) newWidth;
		newHeight = (int) newHeight;

		return new Rectangle((int) newX, (int) newY, (int) newWidth, (int) newHeight);

	}

}
