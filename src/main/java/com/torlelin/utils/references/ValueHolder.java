package com.torlelin.utils.references;

/**
 * Base of the holders that keep one value, strongly or weakly.
 */
public abstract class ValueHolder<X> implements InstanceReference<X> {
	@Override
	public abstract X get();
}
