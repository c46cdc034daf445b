package com.torlelin.image.agent;

/**
 * Whether the element of a command was searched for, and found.
 */
public enum SearchState {
	NOT_SEARCHED,
	FOUND,
	NOT_FOUND
}
