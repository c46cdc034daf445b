package com.torlelin.imagestudio.model;

import java.util.function.Supplier;

/**
 * Reads a boolean project property from the program's settings: the initial value when the
 * setting is absent, else the setting as the property parses it.
 */
public class BooleanPropertySource implements Supplier<Boolean> {
	private final ProjectProperty property;
	private final boolean initialValue;

	public BooleanPropertySource(ProjectProperty property, boolean initialValue) {
		this.property = property;
		this.initialValue = initialValue;
	}

	@Override
	public Boolean get() {
		String value = ImageStudioConfiguration.getInstance2().getSetting(property.toString());
		return value == null ? initialValue : property.validateOrGetDefaultBooleanValue(value);
	}
}
