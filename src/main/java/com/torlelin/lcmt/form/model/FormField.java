package com.torlelin.lcmt.form.model;

/**
 * One field of a form: a check box or a text field, under the key that its listener knows it by.
 * The label is shown beside it, the tool tip over it; a read-only field shows its value only, and
 * a disabled one is greyed out.
 */
public class FormField {

	public enum Type {
		BOOLEAN,
		TEXT
	}

	public final FieldListener listener;
	public final Object key;
	public final Type type;
	public final String label;
	public final String name;
	public final String toolTip;
	public final boolean readOnly;
	public final boolean enabled;
	/** The grey hint that an empty text field shows. */
	public String placeholder;

	private FormField(FieldListener listener, Object key, Type type, String label, String name, String toolTip,
			boolean readOnly, boolean enabled) {
		this.listener = listener;
		this.key = key;
		this.type = type;
		this.label = label;
		this.name = name;
		this.toolTip = toolTip;
		this.readOnly = readOnly;
		this.enabled = enabled;
	}

	public static FormField createBooleanField(FieldListener listener, Object key, String label, String name,
			String toolTip, boolean readOnly, boolean enabled) {
		return new FormField(listener, key, Type.BOOLEAN, label, name, toolTip, readOnly, enabled);
	}

	/** A check box whose tool tip is its label. */
	public static FormField createSimpleBooleanField(FieldListener listener, Object key, String label, String name,
			boolean readOnly, boolean enabled) {
		return new FormField(listener, key, Type.BOOLEAN, label, name, label, readOnly, enabled);
	}

	public static FormField createTextField(FieldListener listener, String label, Object key, boolean readOnly,
			String name, String toolTip, String placeholder, String defaultText, boolean enabled) {
		FormField field = new FormField(listener, key, Type.TEXT, label, name, toolTip, readOnly, enabled);
		field.placeholder = placeholder != null ? placeholder : defaultText;
		return field;
	}

	@Override
	public String toString() {
		return name != null ? name : String.valueOf(key);
	}
}
