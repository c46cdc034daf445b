package com.torlelin.utils;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Holder for a value given at construction. map and whenPresent override the ValueHolder versions.
 */
final class PresentValue<T> extends ValueHolder<T> {
    PresentValue(T v) {
        super(v);
    }

    @Override
    public <R> ValueSource<R> map(Function<? super T, ? extends R> function, R defaultValue) {
        return new PresentValue<>(defaultValue);
    }

    @Override
    public Runnable whenPresent(Consumer<T> consumer) {
        return () -> {};
    }
}
