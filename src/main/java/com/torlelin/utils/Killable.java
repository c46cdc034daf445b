/*
 * Contract for an object that reports whether it is alive and can be destroyed.
 */
package com.torlelin.utils;

public interface Killable {
	boolean isAlive();

	void destroy();

}
