package com.torlelin.utils;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * whenPresent and map are lazy: nothing is read until the Runnable runs or get is called.
 */
abstract class ValueBase<S, T, R> implements ValueSource<R> {
    @Override
    public Runnable whenPresent(Consumer<R> consumer) {
        return new ValueConsumer(this, consumer);
    }



    @Override
    public <R1> ValueSource<R1> map(Function<? super R, ? extends R1> mapper, R1 defaultValue) {
        return new MappedValue<>(this, mapper, defaultValue);
    }


}
