package com.torlelin.utils;

/**
 * E appears in no signature, and accept declares no checked exception.
 */
public interface ThrowingConsumer<T, E extends Throwable> {
    void accept(T v);
}
