package com.torlelin.lcmt.form.model;

/**
 * What was done to a form field's value: set while editing, completed (the edit is committed) or
 * removed (the value is cleared).
 */
public enum FieldOperation {
	SET,
	COMPLETE,
	REMOVE
}
