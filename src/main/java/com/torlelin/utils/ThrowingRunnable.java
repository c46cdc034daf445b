/*
 * A Runnable-like task whose run may throw the exception type E.
 */
package com.torlelin.utils;

public interface ThrowingRunnable<E extends Throwable> {

	void run() throws E;

}
