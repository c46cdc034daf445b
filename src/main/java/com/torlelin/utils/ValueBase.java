package com.torlelin.utils;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * toRunnable and mapOr are lazy: nothing is read until the Runnable runs or get is called.
 */
abstract class ValueBase<S, T, R> implements ChainableSupplier<R> {
    @Override
    public Runnable toRunnable(Consumer<R> consumer) {
        return new ValueConsumer(this, consumer);
    }



    @Override
    public <R1> ChainableSupplier<R1> mapOr(Function<? super R, ? extends R1> mapper, R1 defaultValue) {
        return new MappedValue<>(this, mapper, defaultValue);
    }

    /**
     * peek reads the value at once, unlike map and toRunnable.
     */
    @Override
    public ChainableSupplier<R> peek(Consumer<R> consumer) {
        consumer.accept(get());
        return this;
    }


}
