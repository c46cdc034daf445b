package com.torlelin.image.agent.wp;

/**
 * The orientations of a Windows Phone screen: portrait, landscape turned right (LANDSCAPE, shown
 * through the flipped landscape mapper) and landscape turned left (LANDSCAPE2, the native
 * landscape mapper).
 */
public enum WPOrientation {
	PORTRAIT, LANDSCAPE, LANDSCAPE2
}
