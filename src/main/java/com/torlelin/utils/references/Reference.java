package com.torlelin.utils.references;

/**
 * Something that hands out an object, or null once it no longer holds it.
 */
public interface Reference<X> {
	X get();
}
