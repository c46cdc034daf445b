package com.torlelin.image;

/**
 * Maps each rotation to its case index for switch statements.
 */
final class RotationSwitchMap {
	/**
	 * Case numbers start at 1. Each write is guarded, so a missing constant leaves its slot at 0.
	 */
	final static int[] map = new int[Rotation.values().length];
	static {
		try {
			map[Rotation._0.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			map[Rotation._180.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			map[Rotation._90.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		try {
			map[Rotation._270.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
		}
	}
}
