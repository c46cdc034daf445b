/*
 * Defines the two execution mode codes, 1 and 2. getModes returns a fresh copy of their table,
 * whose length sizes ActionCodeMaps.modeMap.
 */
package com.torlelin.image.deviceactions;

public final class ExecutionMode {

	public static final int MODE_DIRECT;
	public static final int MODE_WINDOWS_PHONE;
	private static final int[] MODES = new int[2];

	static {
		MODE_DIRECT = 1;
		MODE_WINDOWS_PHONE = 2;
		
		MODES[MODE_DIRECT - 1] = MODE_DIRECT;
		MODES[MODE_WINDOWS_PHONE - 1] = MODE_WINDOWS_PHONE;
		
	}
	
	public static int[] getModes() {
		
		return MODES.clone();

	}
}
