/*
 * Names an attribute and whether a cloned node keeps its value.
 */
package com.torlelin.image.tree;

public final class AttributeDef {
	public final String _name;
	public final boolean keepValue;

	public AttributeDef(String name, boolean keepValue) {
		this._name = name;
		this.keepValue = keepValue;
	}
}
