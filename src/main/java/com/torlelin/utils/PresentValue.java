package com.torlelin.utils;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Holder for a value given at construction. mapOr and toRunnable override the ValueHolder versions.
 */
final class PresentValue<T> extends ValueHolder<T> {
    private final T held;

    PresentValue(T v) {
        super(v);
        this.held = v;
    }

    @Override
    public <R> ChainableSupplier<R> mapOr(Function<? super T, ? extends R> function, R defaultValue) {
        return new PresentValue<>(function.apply(held));
    }

    @Override
    public Runnable toRunnable(Consumer<T> consumer) {
        return () -> consumer.accept(held);
    }
}
