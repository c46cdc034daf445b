package com.torlelin.device;

import com.torlelin.config.AgentFlags;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.agent.appiphone.uinative.ElementClassIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Finds the web views of a dump.
 */
public class WebViewHelper {

	/**
	 * The web views of a dump taken without instrumentation (XCTest), in document order: the nodes
	 * whose class, else known super class, names a web view in any of its forms (WebView,
	 * UIWebView, UIAWebView, XCUIElementTypeWebView). Empty when there is none.
	 */
	public static Collection<ViewNode> getNonInstrumentedWebViews(ViewNode root) {
		List<ViewNode> webViews = new ArrayList<>();
		collectWebViews(root, webViews);
		return webViews;
	}

	private static void collectWebViews(ViewNode node, List<ViewNode> webViews) {
		String knownSuperClass = node.getPropertyValue(AgentFlags.uftAddon ? "known_class" : "knownSuperClass");
		if (ElementClassIndex.findClass(null, knownSuperClass, node.getPropertyValue("class")) == ElementClassIndex.UIAWebView) {
			webViews.add(node);
		}
		for (ViewNode child : node.getChildren()) {
			collectWebViews(child, webViews);
		}
	}
}
