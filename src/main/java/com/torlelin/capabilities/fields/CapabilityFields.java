package com.torlelin.capabilities.fields;

import com.torlelin.lcmt.form.model.FieldValue;
import com.torlelin.lcmt.form.model.FormField;

import java.util.LinkedHashMap;

/**
 * The capability form's fields for one kind of session (app, browser, none), in display order;
 * null for a session without capabilities to edit.
 */
public interface CapabilityFields {

	LinkedHashMap<FormField, FieldValue> getFields();
}
