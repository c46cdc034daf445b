/*
 * Enumerates the kinds of step a recorded action can be.
 */
package com.torlelin.recorder;

public enum ActionType {
	SET_TITLE, CLICK, CLICK_COOR, SEND_TEXT, DRAG, ANALYZE, LAUNCH, SWIPE, PINCH
}
