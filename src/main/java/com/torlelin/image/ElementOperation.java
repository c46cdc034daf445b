package com.torlelin.image;

/**
 * An operation that a device runs on one element of its dump (the devices' operate / runCommand /
 * perform methods switch on it).
 */
public enum ElementOperation {
	SEND_TEXT, GET_PROPERTY, TABLE_GET_ROWS, SET_PROPERTY, SET_PICKER, TABLE_SCROLL_TO_ROW, SWIPE_TEXT, MOVE_WHEEL,
	WEB_SELECT, WEB_CLICK, MAKE_VISIBLE, FORCE_MAKE_VISIBLE
}
