/*
 * ValueBase whose get returns the value passed to the constructor.
 */
package com.torlelin.utils;

final class ConstantValue<T> extends ValueBase<T, T, T> {
    private final T value;

    ConstantValue(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        return value;
    }



}
