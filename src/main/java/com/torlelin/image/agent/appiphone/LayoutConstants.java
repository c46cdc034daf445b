/*
 * Holds the integers one to four; only THREE and FOUR are public, and the class cannot be
 * instantiated.
 */
package com.torlelin.image.agent.appiphone;

public final class LayoutConstants {
	private static int ONE = 1;
	private static int TWO = 2;
	public static final int THREE = 3;
	public static final int FOUR = 4;
	private static final int[] VALUES = { ONE, TWO, THREE, FOUR };
	
	private LayoutConstants() {}
}
