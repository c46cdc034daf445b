/*
 * An insertion-ordered map of property names to values, stored under one key in a PropertySet.
 */
package com.torlelin.image.agent;

import java.util.LinkedHashMap;

final class PropertyBag {
	LinkedHashMap<String, String> properties = new LinkedHashMap();

	private PropertyBag(PropertySet set) {
	}
}
