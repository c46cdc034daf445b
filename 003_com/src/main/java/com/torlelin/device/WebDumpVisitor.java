package com.torlelin.device;

import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.xpath.NodeSource;

import java.util.List;

/**
 * Operations on a web dump tree: which tags and attributes are supported, which nodes are web
 * nodes, child collection and web paths.
 */
public interface WebDumpVisitor {

	boolean isSupportedAttribute(String name);
	
	boolean isSupportedTag(String name);

	boolean isWebNode(ViewNode node);

	NodeSource getCoordinateSystem();

	void collectChildren(ViewNode tmpNode, List<ViewNode> children);

	String getWebPath(ViewNode viewNode);
}
