package com.torlelin.image.deviceactions.analyzer;

import java.util.HashMap;
import java.util.List;

/**
 * The classes of input elements (text fields, pickers), by the platform name that ElementAnalyzer
 * gives a node.
 */
final class ClassNamesMap extends HashMap<String, List<String>> {

	ClassNamesMap() {
		put("android", new AndroidTextClasses(this));
		put("ios", new IosTextClasses(this));
		put("wp", new WpTextClasses(this));
	}
}
