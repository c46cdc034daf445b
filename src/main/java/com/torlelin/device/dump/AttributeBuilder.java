package com.torlelin.device.dump;

/**
 * Builds a dump attribute; an attribute is editable, identifying and not read only unless told
 * otherwise.
 */
public class AttributeBuilder {

	private String type;
	private String value;
	private boolean editable = true;
	private boolean identifying = true;
	private boolean readOnly = false;

	public AttributeBuilder name(String type) {
		this.type = type;
		return this;
	}

	public AttributeBuilder withType(String type) {
		return name(type);
	}

	public AttributeBuilder value(Object value) {
		this.value = value == null ? null : String.valueOf(value);
		return this;
	}

	public AttributeBuilder withValue(Object value) {
		return value(value);
	}

	public AttributeBuilder editable(boolean editable) {
		this.editable = editable;
		return this;
	}

	public AttributeBuilder identifying(boolean identifying) {
		this.identifying = identifying;
		return this;
	}

	public AttributeBuilder readOnly(boolean readOnly) {
		this.readOnly = readOnly;
		return this;
	}

	public DumpAttribute build() {
		return new DumpAttribute(type, value, editable, identifying, readOnly);
	}
}
