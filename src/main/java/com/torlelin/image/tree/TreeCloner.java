/*
 * Deep-copies the whole tree that contains a node, starting at its top ancestor, and keeps the
 * given node's copy in root. Copies and originals are indexed by hashCode in both directions, so
 * lookups assume distinct hash codes.
 */
package com.torlelin.image.tree;

import java.util.HashMap;
import java.util.Map;

public final class TreeCloner {
	Map<Integer, UiNode> copies = new HashMap<>();
	private Map<Integer, UiNode> originals = new HashMap<>();
	UiNode root;
	private AttributeProvider provider;

	public TreeCloner(UiNode _root, AttributeProvider provider) {
		UiNode root = _root;
		this.provider = provider;
		while (root.getParent() != null) {
			root = root.getParent();
		}
		
		copyNode(root, null);
		this.root = copies.get(_root.hashCode());
	}
	
	
	private UiNode copyNode(UiNode node, UiNode p) {
		UiNode copy = node.copy();
		copies.put(node.hashCode(), copy);
		originals.put(copy.hashCode(), node);
		
		copy.setParent(p);
		
		// Provider attributes are added to the copy. The original value is kept only when
		// keepValue is set, and null is stored otherwise.
		for (AttributeDef def : provider.getAttributeDefs(node)) {

			String v = node.getPropertyValue(def._name);
			copy.getAttributes().put(def._name, new NodeAttribute(def._name, (def.keepValue ? v : null)));
		}
		
		for (UiNode n2 : node.getChildren()) {
			UiNode child = this.copyNode(n2, copy);
			copy.addChild(child);
		}

		return copy;
		
	}
}
