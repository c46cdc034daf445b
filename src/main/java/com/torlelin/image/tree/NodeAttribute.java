/*
 * Holds one attribute of a node as a type and value plus flags. The shorter constructors default
 * writable and exported to true.
 */
package com.torlelin.image.tree;

public final class NodeAttribute {
	public boolean dirty = false;
	public String type;
	public String value;
	public boolean writable;
	public boolean exported;

	public NodeAttribute() {
		this(null, null);
	}

	public NodeAttribute(String type, String value) {
		this(type, value, true);
	}

	public NodeAttribute(String type, String value, boolean writable) {
		this(type, value, writable, true);
	}

	public NodeAttribute(String type, String value, boolean writable,
			boolean exported) {
		this.type = type;
		this.value = value;
		this.writable = writable;
		this.exported = exported;
	}

	/**
	 * Two attributes are equal when type and value both match, with null matching only null: (a,
	 * null) equals (a, null) but not (a, "x"). dirty, writable and exported are ignored.
	 */
	@Override
	public final boolean equals(Object obj) {
		if (obj == null || !(obj instanceof NodeAttribute)) {
			return false;
		}

		NodeAttribute o = (NodeAttribute) obj;

		if (this.type == null && o.type != null) {
			return false;
		}

		if (this.value == null && o.value != null) {
			return false;
		}

		if (this.value == null) {
			return (this.type == null ? o.type == null : this.type.equals(o.type)) && o.value == null;
		}

		return (this.type == null ? o.type == null : this.type.equals(o.type)) && this.value.equals(o.value);
	}

	@Override
	public final String toString() {
		// Renders as type=value, e.g. text=OK, and nulls print as null.
		return(this.type + "=" + this.value);
	}
}
