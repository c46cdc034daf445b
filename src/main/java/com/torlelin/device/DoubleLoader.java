package com.torlelin.device;

/**
 * The JSON that the page script returns for the element positions: the screen size and the
 * rectangles of all elements.
 */
class DoubleLoader {
	int screenWidth;
	int screenHeight;
	DoubleClientRectPoss[] allElements;
}
