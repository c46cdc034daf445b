package com.torlelin.image;

/**
 * How many search workers of one search are still running; changed under the search's monitor.
 */
public class PendingCounter {
	public int count;
}
