package com.torlelin.image.agent.appiphone.uinative;

/**
 * A color as the iOS agent sends it: each component from 0.0 to 1.0.
 */
public class IosColor {
	public double red;
	public double green;
	public double blue;
}
