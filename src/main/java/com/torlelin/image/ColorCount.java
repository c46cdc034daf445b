package com.torlelin.image;

import java.awt.Color;

/**
 * A color and how often it occurs.
 */
final class ColorCount {
	/**
	 * Both fields are public and mutable. The comparators order instances by count.
	 */
	public Color color = null;

	public int count = 0;
}
