package com.torlelin.imagestudio.gesture;

/**
 * The direction of a swipe or drag on the device screen, from the start point towards the end
 * point. The constant's name is what a Windows Phone device is sent for a flick.
 */
public enum Direction {
	Up,
	Down,
	Left,
	Right
}
