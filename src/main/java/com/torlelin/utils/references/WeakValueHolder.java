/*
 * Holds its value only weakly, so get returns null once the garbage collector has cleared the
 * referent.
 */
package com.torlelin.utils.references;

import java.lang.ref.WeakReference;

public final class WeakValueHolder<X> extends ValueHolder<X>{
    private final WeakReference<X> referent;

    public WeakValueHolder(X value) {
        this.referent = new WeakReference<>(value);
    }

    @Override
    public X get() {
        return referent.get();
    }
}
