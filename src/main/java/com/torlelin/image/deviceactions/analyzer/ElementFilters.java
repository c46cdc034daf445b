package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.config.AgentFlags;
import com.torlelin.device.dump.ViewNode;

/**
 * Which dump nodes the search for the element under a point sets aside: known container classes
 * (spotters) are chosen only when nothing else was hit, while web views are never set aside
 * (exempt).
 */
public final class ElementFilters {

	private static final ViewNodeAnalyzer ANALYZER = new ViewNodeAnalyzer();

	private ElementFilters() {
	}

	/** A web view, by its known superclass or else its class. */
	public static boolean isExempt(ViewNode node) {
		return ANALYZER.isWebNode(node);
	}

	/** A node whose known superclass or own class is one of the known container classes. */
	public static boolean isSpotter(ViewNode node) {
		String superClassName = node.getPropertyValue(AgentFlags.uftAddon ? "known_class" : "knownSuperClass");
		return ElementAnalyzer.containsBaseClassName(superClassName)
				|| ElementAnalyzer.containsBaseClassName(node.getPropertyValue("class"));
	}
}
