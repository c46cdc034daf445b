package com.torlelin.image.agent.appiphone.uinative;

/**
 * Mutable x and y pair with public fields, the origin of an AccessibilityFrame.
 */
public class AFPoint {
	public double x;
	public double y;
	
	@Override
	public String toString() {
		return "x: " + x + ", y: " + y;
	}
}
