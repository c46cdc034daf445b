package com.torlelin.imagestudio.model;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.ParseUtils;

/**
 * Any text is valid. The default is kept as text; its typed forms are parsed from it on demand.
 */
class StringValueSpec implements ValueSpec {
	private final String defaultValue;

	StringValueSpec(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isValid(String value, boolean testExactCase) {
		return true;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public int getDefaultIntegerValue() {
		if (defaultValue == null) {
			throw new InternalException(null, "Method getDefaultIntegerValue() is not supported for null", "OPERATION_FAILURE");
		}
		return ParseUtils.parseInt(defaultValue, 0);
	}

	public boolean getDefaultBooleanValue() {
		if (defaultValue == null) {
			throw new InternalException(null, "Method getDefaultBooleanValue() is not supported for null", "OPERATION_FAILURE");
		}
		return ParseUtils.parseBoolean(defaultValue, false);
	}
}
