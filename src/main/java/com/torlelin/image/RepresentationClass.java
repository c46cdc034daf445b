package com.torlelin.image;

/**
 * The Java class that clipboard data is handed over as; it reads as the class name, the form that
 * a MIME type's "class=" parameter takes.
 */
public class RepresentationClass {

	private final Class<?> type;

	public RepresentationClass(Class<?> type) {
		this.type = type;
	}

	public Class<?> getType() {
		return type;
	}

	@Override
	public String toString() {
		return type.getName();
	}
}
