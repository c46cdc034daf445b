package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.config.AgentFlags;
import com.torlelin.device.AndroidUiElementNode;
import com.torlelin.device.AutomatorNodeElement;
import com.torlelin.device.DumpElement;
import com.torlelin.device.WebDumpVisitor;
import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.agent.qtpaddin.MWebView;
import com.torlelin.image.xpath.NodeEntry;
import com.torlelin.image.xpath.NodeSource;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * ElementAnalyzer's lookups for dump nodes (ViewNode): the known class table decides which classes
 * are containers (never top), which are overlays and which are web views, and the attribute names
 * of the node's platform give the attributes that identify it. IosSessionHolder hands it to
 * DumpElement, DumpProducer and UniqueXPathGenerator.
 */
public class ViewNodeAnalyzer implements WebDumpVisitor, NodeSource {

	private static final Map<String, LinkedHashSet<String>> attributeNamesByPlatform = new AttributeNamesMap();
	private static final Map<String, List<String>> inputClassesByPlatform = new ClassNamesMap();

	@Override
	public boolean isOverlayClass(String className) {
		return ElementAnalyzer.containsKnownClassName(className);
	}

	@Override
	public boolean isExcludedFromTop(String className) {
		return ElementAnalyzer.containsBaseClassName(className);
	}

	/** A node whose known superclass, else its class, is a web view class. */
	@Override
	public boolean isWebNode(ViewNode node) {
		String className = node.getPropertyValue(AgentFlags.uftAddon ? "known_class" : "knownSuperClass");
		if (className == null) {
			className = node.getPropertyValue("class");
		}
		return ElementAnalyzer.knownClassesByType.get(MWebView.class).hasClassName(className, null);
	}

	@Override
	public NodeSource getCoordinateSystem() {
		return this;
	}

	/** Pre-order: the web nodes of the tree, nested ones included. */
	@Override
	public void collectChildren(ViewNode node, List<ViewNode> children) {
		if (isWebNode(node)) {
			children.add(node);
		}
		for (ViewNode child : node.getChildren()) {
			collectChildren(child, children);
		}
	}

	/** The node names from the top of the tree down to the node, e.g. "/hierarchy/UIAWindow/UIAWebView". */
	@Override
	public String getWebPath(ViewNode viewNode) {
		StringBuilder path = new StringBuilder();
		for (ViewNode node = viewNode; node != null; node = node.getParent()) {
			path.insert(0, "/" + node.getNodeName());
		}
		return path.toString();
	}

	/**
	 * The platform's attributes that the node carries; the value of "text" is not kept for input
	 * elements. Positive width and height add "width>0" and "height>0".
	 */
	@Override
	public List<NodeEntry> listNodes(ViewNode node) {
		List<NodeEntry> result = new ArrayList<>();
		String platform = getPlatformName(node);
		for (String name : attributeNamesByPlatform.getOrDefault(platform, new LinkedHashSet<>())) {
			if (node.hasOwnProperty(name)) {
				result.add(new NodeEntry(name, !("text".equalsIgnoreCase(name) && isInputElement(node, platform))));
			}
		}
		String width = AgentFlags.uftAddon ? "dev_width" : "width";
		String height = AgentFlags.uftAddon ? "dev_height" : "height";
		try {
			if (Integer.parseInt(node.getPropertyValue(width)) > 0 && Integer.parseInt(node.getPropertyValue(height)) > 0) {
				result.add(new NodeEntry(width + ">0", false));
				result.add(new NodeEntry(height + ">0", false));
			}
		} catch (NumberFormatException e) {
			// no size: the size entries are left out
		}
		return result;
	}

	private static boolean isInputElement(ViewNode node, String platform) {
		if ("web".equals(platform)) {
			return "input".equalsIgnoreCase(node.getPropertyValue(AgentFlags.uftAddon ? "html_tag" : "nodeName"));
		}
		List<String> inputClasses = inputClassesByPlatform.get(platform);
		return inputClasses != null && inputClasses.contains(node.getPropertyValue("class"));
	}

	private static String getPlatformName(ViewNode node) {
		if (node instanceof AutomatorNodeElement || node instanceof AndroidUiElementNode) {
			return "android";
		} else if (node instanceof DumpElement) {
			return "ios";
		} else if (node instanceof WebElementNode) {
			return "web";
		}
		return "all";
	}
}
