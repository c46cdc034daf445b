/*
 * Defines a fixed set of action kinds as enum constants, with no fields or behavior of their own.
 */
package com.torlelin.image.deviceactions.action;

/**
 * Kinds of recorded actions. Unknown remains when a constructor assigns none.
 */
public enum ActionType {
	/**
	 * Moving or inserting constants changes their ordinal() values and the order compareTo and
	 * EnumSet iteration use.
	 */
	Unknown, ButtonDown,

	ButtonUp, ButtonClick, MouseDown, MouseDrag, MouseUp, MouseClick, KeyType,

	SendText, MouseSwipe, MouseMove, MouseRightClick, RightSwipe,

	LongButtonClick, LongMouseClick, LongMouseSwipe, ActionKey,

	ButtonMultiClick, MouseMultiClick, PinchIn, PinchOut, ScrollUp, ScrollDown,

	MaskUp, DoubleHome, LaunchURL, InstallApplication, UninstallApplication,

	ClearApplicationData, RebootDevice, RecentApps, Shake, PlayAudio, SimulateCapture;

	/**
	 * Enum constructors are always private in Java, so this explicit one adds nothing.
	 */
	private ActionType() {
	}
}
