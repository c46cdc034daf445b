package com.torlelin.lcmt.form.ui.field;

import com.jgoodies.forms.layout.FormLayout;
import com.torlelin.lcmt.form.model.FieldValue;
import com.torlelin.lcmt.form.model.FormField;

/**
 * What the component of one form field is made from: the field, its current value and the layout
 * that all fields of the form share, so that their columns line up.
 */
public class FieldDescriptor {

	public final FormField field;
	public final FieldValue value;
	public final FormLayout layout;

	private FieldDescriptor(FormField field, FieldValue value, FormLayout layout) {
		this.field = field;
		this.value = value;
		this.layout = layout;
	}

	public static FieldDescriptor create(FormField field, FieldValue value, FormLayout layout) {
		return new FieldDescriptor(field, value, layout);
	}
}
