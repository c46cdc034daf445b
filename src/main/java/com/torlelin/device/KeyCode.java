/*
 * Fixed set of device key names, declared without values or behaviour.
 */
package com.torlelin.device;

public enum KeyCode {
	BACK,
	MENU,
	WAKE,
	ENTER,
	HOME,
	DEL,
	DOWN,
	LEFT,
	RIGHT,
	UP,
	RECENT_APPS,
	NOTIFICATION,
	SETTINGS,
	SEARCH;
	
}
