package com.torlelin.utils.references;

/**
 * A reference to one instance of a service: held strongly ({@link StrongValueHolder}) or weakly
 * ({@link WeakValueHolder}), so a dispatcher reaches the instance through {@link #get()}.
 */
public interface InstanceReference<X> extends Reference<X> {
}
