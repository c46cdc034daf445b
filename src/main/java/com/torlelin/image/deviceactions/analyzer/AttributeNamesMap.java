package com.torlelin.image.deviceactions.analyzer;

import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * The attribute names that describe an element, by the platform name that ElementAnalyzer gives a
 * node ("android", "ios", "wp", "web", and "all" for any other node).
 */
final class AttributeNamesMap extends HashMap<String, LinkedHashSet<String>> {

	AttributeNamesMap() {
		put("android", new GenericTextAttributes(this));
		put("ios", new IosTextAttributes(this));
		put("wp", new WpTextAttributes(this));
		put("web", new WebTextAttributes(this));
		put("all", new DefaultAttributes(this));
	}
}
