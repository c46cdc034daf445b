package com.torlelin.device;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.Rectangle;

import org.junit.Test;

public class RotatingScaleTransformTest {

	@Test
	public void rotatesLandscapeBoundsIntoPortraitScreen() {
		RectangleMapper mapper = new RotatingScaleTransform(1, true, new Dimension(480, 800), false, "7.1");
		assertEquals(new Rectangle(20, 760, 40, 30), mapper.map(new Rectangle(10, 20, 30, 40)));
	}

	@Test
	public void onlyScalesOnVersion8WithoutLegacyOrientation() {
		RectangleMapper mapper = new RotatingScaleTransform(2, true, new Dimension(480, 800), false, "8.0");
		assertEquals(new Rectangle(20, 40, 60, 80), mapper.map(new Rectangle(10, 20, 30, 40)));
	}
}
