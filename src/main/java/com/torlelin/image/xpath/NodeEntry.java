/*
 * Pairs a node name with its visibility flag.
 */
package com.torlelin.image.xpath;

public class NodeEntry {

	public final String _name;
	public final boolean visible;

	public NodeEntry(String name, boolean visible) {
		_name = name;
		this.visible = visible;
	}

}
