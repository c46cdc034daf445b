package com.torlelin.utils;

import java.util.function.Supplier;

/**
 * Calls the supplier on every get(), so results are never cached.
 */
final class SupplierValue<T> extends ValueBase<T,T,T> {

    private final Supplier<T> supplier;

    SupplierValue(Supplier<T> supplier){
        this.supplier = supplier;
    }

    @Override
    public T get() {
        return supplier.get();
    }
}
