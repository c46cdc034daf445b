package com.torlelin.utils;

/**
 * accept may throw an exception of type E.
 */
public interface ThrowingConsumer<T, E extends Throwable> {
    void accept(T v) throws E;
}
