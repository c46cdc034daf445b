/*
 * Copies the whole tree that contains an element, starting from its topmost ancestor, and records
 * which copy belongs to which original in both directions. Each copy receives only the attributes
 * the AttributeFilter names. getRootCopy returns the copy of the element that was passed in, not
 * of the tree top.
 */
package com.torlelin.image.xpath;

import com.torlelin.dump.model.ElementProperty;
import com.torlelin.dump.model.PropertyBuilder;
import com.torlelin.dump.model.UiDump;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates a full copy of the Element tree of a given element
 *
 */
public class ElementTreeCopier {
	/**
	 * Both maps are keyed by hashCode() of the original and of the copy, so lookups need hash
	 * codes that differ within the tree.
	 */
	private Map<Integer, UiDump> originalToCopy = new HashMap<Integer, UiDump>();
	private Map<Integer, UiDump> copyToOriginal = new HashMap<Integer, UiDump>();
	private UiDump rootCopy;
	private AttributeFilter attributeFilter;
	
	public ElementTreeCopier(UiDump element, AttributeFilter attributeFilter) {
		this.attributeFilter = attributeFilter;
		UiDump treeRoot = element;
		while (treeRoot.getParent() != null) {
			treeRoot = treeRoot.getParent();
		}
		copyTree(treeRoot, null);
		rootCopy = originalToCopy.get(element.hashCode());
	}
	
	public UiDump getRootCopy() {
		return rootCopy;
	}

	public Map<Integer, UiDump> getCopies() {
		return selectMap(true);
	}
	
	public Map<Integer, UiDump> selectMap(boolean fromOriginal) {
		return fromOriginal ? originalToCopy : copyToOriginal;
	}
	
	private UiDump copyTree(UiDump element, UiDump parent) {
		UiDump elementCopy = element.shallowCopy();
		originalToCopy.put(element.hashCode(), elementCopy);
		copyToOriginal.put(elementCopy.hashCode(), element);
		elementCopy.setParent(parent);
		for (Attribute attr : attributeFilter.getAttributes(element)) {
            String orig = element.getPropertyValue(attr._name);
            // When includeValue is false, the attribute keeps its name but gets a null value.
            ElementProperty copyAttribute = new PropertyBuilder().type(attr._name).value(attr.includeValue ? orig : null).build();
            elementCopy.getProperties().put(attr._name,copyAttribute);
        }
		// Children are copied depth first, in their original order, and each one is attached to
		// this copy.
		for (UiDump child : element.getChildren()) {
			elementCopy.addChild(copyTree(child, elementCopy));
		}
		return elementCopy;
	}
}
