package com.torlelin.lcmt.form.model;

/**
 * The answer of a FieldListener to a change of a field's value: the value that the field is to
 * show instead, or null to keep what the user entered.
 */
public class FieldResult {

	private final FieldValue value;

	public FieldResult(FieldValue value) {
		this.value = value;
	}

	public FieldValue getValue() {
		return value;
	}
}
