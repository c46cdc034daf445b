/*
 * Four-argument function, used by the widest writeWith overload in GuardedValue.
 */
package com.torlelin.utils;

public interface QuadFunction<T, U, V, W, R> {
    R apply(T first, U second, V third, W fourth);
}
