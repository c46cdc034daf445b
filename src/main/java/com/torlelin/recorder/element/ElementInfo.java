package com.torlelin.recorder.element;

import com.torlelin.device.dump.DumpAttribute;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.deviceactions.action.ActionType;
import com.torlelin.image.deviceactions.analyzer.ActionAnalyzer;
import com.torlelin.image.tree.NodeAttribute;
import com.torlelin.image.tree.UiNode;
import com.torlelin.image.tree.XPathUtils;
import com.torlelin.recorder.ElementLocator;
import com.torlelin.recorder.LocatorResult;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Information about a UI element identified by a specific point.
 */
public final class ElementInfo {

	/** The attributes of this element. */
	public LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();

	/** The point from which the element is identified. */
	public Point point = null;

	/** The bounds of the element. */
	public Rectangle bounds = null;

	/**
	 * Set when the element is located by its hint or placeholder attribute.
	 */
	public boolean hinted = false;

	/**
	 * The UI tree that was searched for the element.
	 */
	public UiNode source = null;

	/**
	 * The chosen node. Inside fromPoint it briefly holds the source, and is set to the chosen node
	 * only just before returning.
	 */
	public UiNode element = null;

	/**
	 * Creates a new ElementInfo with the given source and point.
	 *
	 * @param source
	 *            The source used to initialize
	 * @param point
	 *            The point used to initialize
	 * @return The new ElementInfo or null
	 */
	public static ElementInfo fromPoint(UiNode source, Point point) {
		// Starts empty so that a failed lookup falls through to returning null.
		UiNode[] nodes = new UiNode[] {};
		try {
			nodes = XPathUtils.getElementsAtPoint(point, source, true, false);
		} catch (Exception ignore) {
		}

		if (nodes.length > 0) {
			UiNode e = ActionAnalyzer.pickElement(nodes, point, null);
			// If a node is mapped for a mouse click, it replaces the picked node, so the bounds,
			// locator and attributes all come from it.
			UiNode me = ActionAnalyzer.findMappedNode(e, ActionType.MouseClick, new HashMap<>());
			if (me != null)
				e = me;

			LocatorResult locres = null;

			try {
				locres = ElementLocator.locate(e, source);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			ElementInfo ei = new ElementInfo();
			ei.source = source;
			ei.element = source;
			ei.bounds = e.getBounds();
			ei.point = point;
			// If locating failed, only the node's own attributes are recorded.
			if (locres != null) {
				if (locres.absolute) {
					ei.putAttribute("xpath", locres.xpath);
					if (locres.xpath.contains("@hint=") || locres.xpath.contains("@placeholder=")) {
						ei.hinted = true;
					}
				} else {
					ei.putAttribute(locres.key, locres.value);
					if (locres.key.equals("hint") || locres.key.equals("placeholder")) {
						ei.hinted = true;
					}
				}
			}

			// Node attributes go in after the locator entry. A node attribute with the same name
			// replaces the locator value but keeps that key's first position. For example, a
			// locator key "text" is overwritten by the node's own "text".
			for (NodeAttribute an : e.getAttributes().values()) {
				ei.putAttribute(an.type, an.value);
			}

			ei.element = e;

			return ei;
		}
		return null;
	}

	/**
	 * The element of a dump at a point, the dump form of fromPoint: the topmost visible element
	 * there gives the bounds and the attributes. Null when no element is at the point.
	 */
	public static ElementInfo findAt(ViewNode dump, Point point) {
		ViewNode e = null;
		try {
			e = com.torlelin.image.deviceactions.analyzer.ElementLocator.findTopElement(
					com.torlelin.image.xpath.ElementLocator.getInstance().findVisibleElementsAt(point, dump, true, false),
					point, null);
		} catch (Exception ignore) {
		}
		if (e == null) {
			return null;
		}
		ElementInfo ei = new ElementInfo();
		ei.bounds = e.getBounds();
		ei.point = point;
		for (DumpAttribute attribute : e.getPropertyMap().values()) {
			ei.putAttribute(attribute.getType(), attribute.getValue());
		}
		return ei;
	}

	public final void putAttribute(String name, String value) {
		attributes.put(name, value);
	}

	/**
	 * Text is preferred over id. Returns null when neither key is present.
	 */
	public final String getTextOrId() {
		if (attributes.containsKey("text")) { return attributes.get("text"); }
		if (attributes.containsKey("id")) { return attributes.get("id"); }
		return null;
	}
}
