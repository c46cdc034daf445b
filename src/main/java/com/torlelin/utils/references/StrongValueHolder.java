/*
 * Holds a value by ordinary reference, so get returns it for as long as the holder lives.
 */
package com.torlelin.utils.references;

public final class StrongValueHolder<X> extends ValueHolder<X> {
	
    private final X value;
    
    public StrongValueHolder(X value) {
        this.value = value;
    }

    @Override
    public X get() {
        return value;
    }
}
