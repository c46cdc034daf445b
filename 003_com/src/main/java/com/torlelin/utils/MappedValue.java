/*
 * Maps a source value lazily: each get reads the source again and applies the mapper, or gives the
 * default when the source returns null.
 */
package com.torlelin.utils;

import java.util.function.Function;

class MappedValue<S,T,R> extends AbstractValue<S,T,R> {

    private final ChainableSupplier<T> source;
    private final Function<? super T, ? extends R> mapper;
    private final R defaultValue;

    MappedValue(final ChainableSupplier<T> source, Function<? super T, ? extends R> mapper, R defaultValue){
        this.source = source;
        this.mapper = mapper;
        this.defaultValue = defaultValue;
    }

    @Override
    public R get(){
        T value = source.get();
        // The mapper never receives null; for example, a null source with default 0 yields 0.
        return value == null ? defaultValue : mapper.apply(value);
    }
}
