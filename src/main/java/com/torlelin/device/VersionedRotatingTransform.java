/*
 * Scales a rectangle and, when the screen is rotated, moves it into rotated-screen coordinates.
 * The rotation is skipped only when alwaysRotate is off and the version starts with '8'; in that
 * case the rectangle is only scaled.
 */
package com.torlelin.device;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * Maps rectangles by scaling them and, when rotated, swapping them into the rotated screen.
 */
public class VersionedRotatingTransform implements RectangleMapper {
	private double scale;
	private boolean rotated;
	private Dimension screenSize;
	private boolean alwaysRotate;
	private String version;

	public VersionedRotatingTransform(double scale, boolean rotated, Dimension screenSize, boolean alwaysRotate,
			String version) {
		super();
		this.scale = scale;
		this.rotated = rotated;
		this.screenSize = screenSize;
		this.alwaysRotate = alwaysRotate;
		this.version = version;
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
		// With rotated on and alwaysRotate off, a version starting with '8' takes the scale-only
		// branch and any other version rotates. When alwaysRotate is on, the version is never
		// read.
		if (rotated && (alwaysRotate || !version.startsWith("8"))) {
			// After scaling, (x, y, w, h) becomes (y, screenHeight − x − w, h, w); e.g. (20, 40,
			// 60, 80) with height 1000 becomes (40, 920, 80, 60).
			return new Rectangle((int) newY, (int) (screenSize.height - newX - newWidth), (int) newHeight,
					(int) newWidth);
		} else {
			newX = (int) newX;
			newY = (int) newY;
			newWidth = (int) newWidth;
			newHeight = (int) newHeight;
		}
		return new Rectangle((int) newX, (int) newY, (int) newWidth, (int) newHeight);

	}

}
