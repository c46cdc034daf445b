/*
 * Wraps a class whose string form is its Class.getName() value; the second constructor ignores its
 * byte.
 */
package com.torlelin.image;

public final class ClassNameHolder {
	private Class<?> type;

	@Override
	public final String toString() {
		return type.getName();
	}

	private ClassNameHolder(Class<?> type) {
		this.type = type;
	}

	ClassNameHolder(Class type, byte marker) {
		this(type);
	}
}
