package com.torlelin.device.dump;

/**
 * One attribute of a node of a UI dump: its type (the attribute name, for example "text"), its
 * value, and whether it may be edited, whether it identifies the node, and whether it is read
 * only.
 */
public class DumpAttribute {

	private final String type;
	private final String value;
	private final boolean editable;
	private final boolean identifying;
	private final boolean readOnly;

	DumpAttribute(String type, String value, boolean editable, boolean identifying, boolean readOnly) {
		this.type = type;
		this.value = value;
		this.editable = editable;
		this.identifying = identifying;
		this.readOnly = readOnly;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean isIdentifying() {
		return identifying;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Whether an xpath can select by this attribute: it has a name and a value.
	 */
	public boolean supportsXPath() {
		return type != null && !type.isEmpty() && value != null;
	}

	@Override
	public String toString() {
		return type + "=" + value;
	}
}
