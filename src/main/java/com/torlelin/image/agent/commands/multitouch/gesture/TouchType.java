package com.torlelin.image.agent.commands.multitouch.gesture;

/**
 * The kinds of step a multi-touch gesture is made of; a click is a touch down and up at one point.
 */
public enum TouchType {
	TOUCH_DOWN, TOUCH_MOVE, TOUCH_UP, CLICK, WAIT
}
