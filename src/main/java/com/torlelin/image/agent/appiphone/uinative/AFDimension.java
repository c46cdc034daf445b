/*
 * Width and height as doubles, with a short text form for logs.
 */
package com.torlelin.image.agent.appiphone.uinative;

public class AFDimension {
	public double width;
	public double height;
	
	@Override
	public String toString() {
		return "w: " + width + ", height: " + height;
	}
}
