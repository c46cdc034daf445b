/*
 * Supplies, per node, the attribute definitions a tree copy should carry.
 */
package com.torlelin.image.tree;

import java.util.List;

public interface AttributeProvider {
	public List<AttributeDef> getAttributeDefs(UiNode node);
}
