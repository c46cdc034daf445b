/*
 * Ordered list of key-value debug entries for a step result.
 */
package com.torlelin.report.model;

import java.util.ArrayList;

public class ResultDebugProperties {
	ArrayList<Property> properties = null;

	public ResultDebugProperties() {
		properties = new ArrayList<Property>();
	}

	public ArrayList<Property> getProperties() {
		return properties;
	}

	/**
	 * Appends without checking whether the key exists, so duplicate keys build up and get returns
	 * the earliest value.
	 */
	public void put(String key, String value) {
		Property prop = new Property();
		prop.setKey(key);
		prop.setValue(value);
		properties.add(prop);
	}

	public String get(String key) {
		if (key == null || properties == null)
			return null;
		for (Property p : properties) {
			if (key.equals(p.getKey()))
				return p.getValue();
		}
		return null;
	}
}
