/*
 * Modifier bit values; each is a distinct power of two, so several can be ORed into one int
 * without overlap.
 */
package com.torlelin.image.agent.blackberry;

public class ModifierFlags {
	public static final int MODIFIER_1 = 1;
	public static final int MODIFIER_2 = 2;
	public static final int MODIFIER_4 = 4;
	public static final int MODIFIER_8 = 8;
	public static final int MODIFIER_16 = 16;
	public static final int MODIFIER_32 = 32;
	public static final int MODIFIER_64 = 64;
	public static final int MODIFIER_32768 = 32768;
	public static final int MODIFIER_536870912 = 536870912;
	public static final int MODIFIER_1073741824 = 1073741824;
}
