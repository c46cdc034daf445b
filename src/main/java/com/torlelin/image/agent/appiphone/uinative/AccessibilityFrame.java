package com.torlelin.image.agent.appiphone.uinative;

/**
 * A view's frame as the iOS agent sends it: origin and size, in points.
 */
public class AccessibilityFrame {
	public AFPoint origin;
	public AFDimension size;
}
