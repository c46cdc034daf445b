package com.torlelin.device;

/**
 * One element rectangle as the page script reports it (fractional CSS pixels), read from JSON.
 */
class DoubleClientRectPoss {
	double left;
	double right;
	double top;
	double height;
	double bottom;
	double width;

	/** The rectangle in whole pixels, each value rounded to the nearest one. */
	ClientRectPoss toInt() {
		return new ClientRectPoss((int) Math.round(left), (int) Math.round(right), (int) Math.round(top),
				(int) Math.round(height), (int) Math.round(bottom), (int) Math.round(width));
	}
}
