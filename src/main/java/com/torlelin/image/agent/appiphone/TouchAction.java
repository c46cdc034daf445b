/*
 * Touch phases a recorded event can hold; replay maps each one to a begin, move or end call.
 */
package com.torlelin.image.agent.appiphone;

public enum TouchAction {
	TOUCH_DOWN, TOUCH_UP, TOUCH_MOVE;
}
