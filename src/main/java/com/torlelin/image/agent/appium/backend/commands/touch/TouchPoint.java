package com.torlelin.image.agent.appium.backend.commands.touch;

/**
 * A screen point a touch action names with its "x" and "y" options.
 */
class TouchPoint {
	final int x;
	final int y;

	TouchPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + ")";
	}
}
