package com.torlelin.utils;

/**
 * Three-argument form of BiFunction, used by GuardedValue and ReadWriteGuard.
 */
public interface TriFunction<T, U, V, R> {
	R apply(T t, U u, V v);
}
