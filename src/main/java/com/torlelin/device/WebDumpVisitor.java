package com.torlelin.device;

import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.xpath.NodeSource;

import java.util.List;

/**
 * Operations on a dump tree: which classes are overlays or never top, which nodes are web
 * nodes, child collection and web paths.
 */
public interface WebDumpVisitor {

	boolean isOverlayClass(String name);
	
	boolean isExcludedFromTop(String name);

	boolean isWebNode(ViewNode node);

	NodeSource getCoordinateSystem();

	void collectChildren(ViewNode tmpNode, List<ViewNode> children);

	String getWebPath(ViewNode viewNode);
}
