/*
 * Integer sync-state codes passed to devices through setSyncState; getValues returns a fresh copy,
 * so callers cannot alter the shared array.
 */
package com.torlelin.image.multiplier;

public final class MultiplierEvent {

	public static final int LEADER_SET, COMMAND_SUCCESS, COMMAND_FAILURE,
	ALL_FOLLOW;

	private static final int[] VALUES;

	static {
		LEADER_SET = 1;
		COMMAND_SUCCESS = 2;
		COMMAND_FAILURE = 3;
		ALL_FOLLOW = 4;
		VALUES = new int[]{LEADER_SET, COMMAND_SUCCESS, COMMAND_FAILURE,
			ALL_FOLLOW};
	}

	public static int[] getValues() {
		return VALUES.clone();
	}
}
