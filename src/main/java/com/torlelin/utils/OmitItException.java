package com.torlelin.utils;

/**
 * Thrown by a key or value mapper of {@link MapWithCollection#mapTo} to leave that key or value
 * out of the mapped copy.
 */
public class OmitItException extends RuntimeException {
}
