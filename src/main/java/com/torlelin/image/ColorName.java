package com.torlelin.image;

/**
 * Basic color names.
 */
public enum ColorName {
	/**
	 * UNKNOWN is declared first, so its ordinal is 0.
	 */
	UNKNOWN, WHITE, BLACK, BLUE, GREEN, YELLOW, CYAN, MAGENTA, RED
}
