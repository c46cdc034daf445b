package com.torlelin.image.agent.commands.picker;

/**
 * Directions a picker wheel moves in; a move value starts with the prefix, e.g. "up:42".
 */
public enum PickerDirection {
	UP("up"),
	DOWN("down");

	public final String prefix;

	PickerDirection(String prefix) {
		this.prefix = prefix;
	}
}
