package com.torlelin.utils;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * map ignores fn and always yields dflt; toRunnable returns a no-op.
 */
final class PresentValue2<T> extends ValueHolder<T> {

    PresentValue2(final T t) {
        super(t);
    }

    @Override
    public <R> ChainableSupplier<R> mapOr(Function<? super T, ? extends R> fn,  R dflt) {
        return new PresentValue2<>(dflt);
    }

    @Override
    public Runnable toRunnable(Consumer<T> fn) {
        return ()->{};
    }
}
