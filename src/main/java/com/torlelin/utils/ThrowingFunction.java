package com.torlelin.utils;

/**
 * Function variant that may throw E, so checked exceptions can cross into the wrapping helpers.
 */
public interface ThrowingFunction<T, R, E extends Throwable> {
	R apply(T t) throws E;
}
