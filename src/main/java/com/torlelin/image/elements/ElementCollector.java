package com.torlelin.image.elements;

import com.torlelin.device.WebDumpNode;
import com.torlelin.device.dump.ViewNode;

import java.awt.Rectangle;

/**
 * Takes the web dump nodes that a device collects into a dump, each with the screen area that it
 * covers, and names the web view that a browser dump is taken from.
 */
public interface ElementCollector {

	void addNode(WebDumpNode node, Rectangle bounds);

	/**
	 * The dump node of the web view to dump from a browser, or null for the current one.
	 */
	ViewNode getWebViewKey();
}
