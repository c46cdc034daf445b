package com.torlelin.lcmt.form.model;

/**
 * The value of a form field: a flag for a check box, a text for a text field.
 */
public class FieldValue {

	public boolean booleanValue;
	public String string;

	public static FieldValue ofBoolean(boolean value) {
		FieldValue result = new FieldValue();
		result.booleanValue = value;
		result.string = Boolean.toString(value);
		return result;
	}

	public static FieldValue ofString(String value) {
		FieldValue result = new FieldValue();
		result.string = value;
		result.booleanValue = Boolean.parseBoolean(value);
		return result;
	}
}
