/*
 * Produces a value on demand; LogFileWriter.writeFile calls it to get the text it writes.
 */
package com.torlelin.device;

@FunctionalInterface
public interface ValueSupplier<T> {
	T supply();
}
