/*
 * Holds a static table indexed by MultiplierEvent position and sized by the number of event
 * values.
 */
package com.torlelin.device;

import com.torlelin.image.multiplier.MultiplierEvent;

final class ModeSwitchMap {
	static final int[] modeSwitch = new int[MultiplierEvent.getValues().length];

	// each entry is set only if its event field is present at runtime
	static {
		try {
			int commandFailure = MultiplierEvent.COMMAND_FAILURE;
			// The indexes are fixed: slot 2 gets 1, slot 3 gets 2, slot 1 gets 3 and slot 0 gets
			// 4. Any other slot, and any slot whose field is missing, stays 0.
			modeSwitch[2] = 1;
		} catch (NoSuchFieldError noSuchFieldError) {
		}
		try {
			int allFollow = MultiplierEvent.ALL_FOLLOW;
			modeSwitch[3] = 2;
		} catch (NoSuchFieldError noSuchFieldError) {
		}
		try {
			int commandSuccess = MultiplierEvent.COMMAND_SUCCESS;
			modeSwitch[1] = 3;
		} catch (NoSuchFieldError noSuchFieldError) {
		}
		try {
			int leaderSet = MultiplierEvent.LEADER_SET;
			modeSwitch[0] = 4;
		} catch (NoSuchFieldError noSuchFieldError) {
		}
	}
}
