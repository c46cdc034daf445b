package com.torlelin.imagestudio.model;

/**
 * The default of a setting, as text and in its typed forms. A form the setting does not have
 * throws.
 */
interface DefaultValueProvider {
	String getDefaultValue();

	int getDefaultIntegerValue();

	boolean getDefaultBooleanValue();
}
