/*
 * Scales a rectangle's position and size by one factor. In landscape, unless skipped for the
 * version, it also swaps the axes against the screen height.
 */
package com.torlelin.device;

import java.awt.Dimension;
import java.awt.Rectangle;

public class ScreenRotationTransform implements RectangleMapper {

	private double scale;
	private boolean landscape;
	private Dimension screenSize;
	private boolean forceRotate;
	private String version;

	public ScreenRotationTransform(double scale, boolean landscape, Dimension screenSize, boolean forceRotate,
			String version) {
		super();
		this.scale = scale;
		this.landscape = landscape;
		this.screenSize = screenSize;
		this.forceRotate = forceRotate;
		this.version = version;
	}

	@Override
	public Rectangle map(Rectangle boardBounds) {
		int x = boardBounds.x;
		int y = boardBounds.y;
		int width = boardBounds.width;
		int height = boardBounds.height;
		// scaleWidth and scaleHeight hold the scaled x and y.
		double scaleWidth = x * scale;
		double scaleHeight = y * scale;
		double scaledWidth = width * scale;
		double scaledHeight = height * scale;
		if (landscape) {
			// Rotation is skipped only when version starts with "8" and rotation is not forced.
			// version must be non-null whenever forceRotate is false.
			if (forceRotate || !version.startsWith("8")) {
				// With scale 2, bounds (10,20,30,40) and screen height 1000, this gives (40, 920,
				// 80, 60), since 1000 - 20 - 60 = 920.
				Rectangle rect = new Rectangle((int) scaleHeight,
						(int) (screenSize.height - scaleWidth - scaledWidth), (int) scaledHeight,
						(int) scaledWidth);
				return rect;
			}
		}
		// The (int) casts truncate each scaled value toward zero.
		Rectangle rect = new Rectangle((int) scaleWidth, (int) scaleHeight, (int) scaledWidth,
				(int) scaledHeight);
		return rect;
	}
}
