package com.torlelin.utils;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * map applies fn to the held value; toRunnable hands the held value to fn.
 */
final class PresentValue2<T> extends ValueHolder<T> {

    PresentValue2(final T t) {
        super(t);
    }

    @Override
    public <R> ChainableSupplier<R> mapOr(Function<? super T, ? extends R> fn,  R dflt) {
        return new PresentValue2<>(fn.apply(currentValue));
    }

    @Override
    public Runnable toRunnable(Consumer<T> fn) {
        return ()->fn.accept(currentValue);
    }
}
