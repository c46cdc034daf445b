/*
 * Keeps property bags by key for one controller. applyProperties sends the named bag's values to
 * that controller in insertion order, then removes the bag.
 */
package com.torlelin.image.agent;

import java.util.LinkedHashMap;

final class PropertySet {
	LinkedHashMap<String, PropertyBag> entries;
	private Controller controller;

	private PropertySet(Controller controller) {
		this.controller = controller;
		this.entries = new LinkedHashMap();
	}

	// applies the stored properties of the key to the controller and drops them
	public final void applyProperties(String key) {
		PropertyBag bag = null;
		if (this.entries.containsKey(key)) {
			bag = (PropertyBag) this.entries.get(key);
		}
		// An unknown key, or one mapped to null, does nothing and removes nothing.
		if (bag == null)
			return;
		for (String name : bag.properties.keySet()) {
			this.controller.setProperty(name,
					(String) bag.properties.get(name), false);
		}

		this.entries.remove(key);
	}
}
