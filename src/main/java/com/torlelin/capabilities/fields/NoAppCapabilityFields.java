package com.torlelin.capabilities.fields;

import com.torlelin.lcmt.form.model.FieldValue;
import com.torlelin.lcmt.form.model.FormField;

import java.util.LinkedHashMap;

/**
 * A session without an application has no capabilities to edit: no fields, so the form is shown
 * empty and disabled.
 */
public class NoAppCapabilityFields implements CapabilityFields {

	@Override
	public LinkedHashMap<FormField, FieldValue> getFields() {
		return null;
	}
}
