/*
 * Holds one value set at construction and returns it from every get.
 */
package com.torlelin.utils;

final class ConstantValue<T> extends AbstractValue<T,T,T> {

    private final T value;

    ConstantValue(T value){
        this.value = value;
    }

    @Override
    public T get() {
        return value;
    }
}
