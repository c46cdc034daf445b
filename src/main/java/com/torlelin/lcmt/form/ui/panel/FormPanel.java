package com.torlelin.lcmt.form.ui.panel;

import com.torlelin.lcmt.form.model.FieldValue;
import com.torlelin.lcmt.form.model.FormField;

import java.util.LinkedHashMap;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * A panel that shows a form: one row per field, in the order of the map that update gets.
 */
public abstract class FormPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public FormPanel() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	}

	public abstract void update(LinkedHashMap<FormField, FieldValue> map);
}
