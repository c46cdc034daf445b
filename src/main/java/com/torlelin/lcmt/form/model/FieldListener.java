package com.torlelin.lcmt.form.model;

/**
 * Told of what the user does in a form: changes of a field's value, and other operations (by key).
 */
public interface FieldListener {

	void operationPerformed(String key, Object value);

	FieldResult valueChanged(FieldOperation op, FormField field, FieldValue value, Object additional);
}
