/*
 * A Supplier-like source whose get may throw the exception type E.
 */
package com.torlelin.utils;

public interface ThrowingSupplier<T, E extends Throwable> {

	T get() throws E;

}
