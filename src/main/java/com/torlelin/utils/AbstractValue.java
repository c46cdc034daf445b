/*
 * Gives ChainableSupplier subclasses shared chaining steps built around their own get():
 * toRunnable and mapOr wrap this supplier in ConsumeAction and MappedValue objects, while peek
 * passes the current value to a consumer.
 */
package com.torlelin.utils;

import java.util.function.Consumer;
import java.util.function.Function;

abstract class AbstractValue<S,T,R> implements ChainableSupplier<R> {

    @Override
    public Runnable toRunnable(Consumer<R> consumeFn) {
        return new ConsumeAction(this, consumeFn);
    }

    /**
     * peek evaluates get() immediately, while map and toRunnable defer evaluation until later.
     */
    @Override
    public ChainableSupplier<R> peek(Consumer<R> consumeFn) {
        consumeFn.accept(get());
        // Returns this same supplier so further calls chain on it.
        return this;
    }

    @Override
    public <R1> ChainableSupplier<R1> mapOr(Function<? super R, ? extends R1> fn, R1 dflt){
        // The default dflt is passed along with fn into MappedValue.
        return new MappedValue<>(this,fn, dflt);
    }

}
