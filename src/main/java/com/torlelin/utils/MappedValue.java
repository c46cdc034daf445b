/*
 * Lazy mapping over a source supplier that reads it on each get and applies the mapper.
 */
package com.torlelin.utils;

import java.util.function.Function;

class MappedValue<S, T, R> extends ValueBase<S, T, R> {

    private final ChainableSupplier<T> source;
    private final R defaultValue;
    private final Function<? super T, ? extends R> mapper;

    MappedValue(ChainableSupplier<T> source, Function<? super T, ? extends R> mapper, R defaultValue) {
        this.source = source;
        this.mapper = mapper;
        this.defaultValue = defaultValue;
    }

    @Override
    public R get() {
        T sv = source.get();

        // A null source value returns defaultValue without calling mapper.
        return sv == null ? defaultValue : mapper.apply(sv);
    }
}
