/*
 * Builds a UI tree node from an XML element whose attributes describe an automation element,
 * reading its tag, AutomationId, Name, selection state and BoundingRectangle into node properties
 * and recursing into child elements. The public constructor makes the root, which is its own
 * parentControl, and the private one builds each descendant. Both call loadFromAutomationElement,
 * and the loaded flag makes its full body run once per node.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.image.agent.qtpaddin.TestableFactory;
import com.torlelin.image.tree.NodeAttribute;
import com.torlelin.image.tree.UiNode;

import com.torlelin.config.AgentFlags;

import java.awt.Rectangle;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class AutomationElementNode extends WPScreenElement {

	/**
	 * Creates the root node of the tree.
	 */
	AutomationElementNode(Element pEl, WindowsPhoneDevice pDev, String pNativeB) {
		super(null, pEl, pDev, null, pNativeB);
		// Set before loading so that the children built during loading receive the root as their
		// parentControl.
		parentControl = this;
		loadFromAutomationElement();
	}

	private AutomationElementNode(UiNode parent, Element pEl, WindowsPhoneDevice pDev, UiNode pParentControl, String pNativeB) {
		super(parent, pEl, pDev, pParentControl, null);
		loadFromAutomationElement();
	}

	@Override
	public final void init() {
		loadFromAutomationElement();
	}

	/**
	 * Recursively constructs a node hierarchy from the element. Used by both
	 * constructors.
	 */
	private void loadFromAutomationElement() {
		if (loaded || element == null) {
			return;
		}
		init(element.getTagName());
		isAutomator = true;
		int lMinX = 0;
		int lMinY = 0;
		int lMaxX = 0;
		int lMaxY = 0;
		String lElName = element.getTagName();
		String fxName = element.getAttribute("AutomationId");
		String selected = element.getAttribute("SelectionItemPatternIdentifiers.IsSelected");

		String lDssBnds = element.getAttribute("BoundingRectangle");
		String lXName = element.getAttribute("Name");

		// custom controls are identified by their automation id
		if (lElName.equals("Custom") && fxName != null && fxName.length() != 0) {
			lElName = fxName;
		}
		// baseClass always equals the class here, including the AutomationId substitution for
		// Custom elements.
		String lBaseClass = lElName;

		if (lDssBnds != null && !lDssBnds.isEmpty()) {
			String[] lCr = parseBoundingRectangle(lDssBnds);
			if (lCr != null) {
				// retrieve X and Y from "left, top, width, height" string
				lMinX = (int) Double.parseDouble(lCr[0]);
				lMinY = (int) Double.parseDouble(lCr[1]);
				lMaxX = (int) Double.parseDouble(lCr[2]);
				lMaxY = (int) Double.parseDouble(lCr[3]);
			}
		}
		// The third and fourth values become width and height, not corner coordinates; a missing
		// or wrongly shaped bounds string leaves a 0x0 rectangle at the origin, while a
		// non-numeric part makes Double.parseDouble throw.
		Rectangle lRect = new Rectangle(lMinX, lMinY, lMaxX, lMaxY);
		bounds = lRect;

		setProperty(propertyKeyName, new NodeAttribute(propertyKeyName, lXName), false);
		setProperty(propertyKeyClass, new NodeAttribute(propertyKeyClass, lElName, false), false);
		setProperty("baseClass", new NodeAttribute("baseClass", lBaseClass, false), false);
		setProperty("AutomationId", new NodeAttribute("AutomationId", fxName, false), false);
		setProperty(propertyKeyX, new NodeAttribute(propertyKeyX, String.valueOf(lRect.x)), false);
		setProperty(propertyKeyY, new NodeAttribute(propertyKeyY, String.valueOf(lRect.y)), false);
		setProperty(propertyKeyHeight, new NodeAttribute(propertyKeyHeight, String.valueOf(lRect.height)), false);
		setProperty(propertyKeyWidth, new NodeAttribute(propertyKeyWidth, String.valueOf(lRect.width)), false);
		setProperty("IsSelected", new NodeAttribute("IsSelected", selected), true);

		boundsText = lDssBnds;

		// Load children
		NodeList lColl = element.getChildNodes();
		for (int i = 0; i < lColl.getLength(); i++) {
			Node lChild;
			// Hidden children go to parentControl, visible ones become children of this node, and
			// any child that is neither is dropped.
			if ((lChild = lColl.item(i)) instanceof Element) {
				AutomationElementNode lChildNode = new AutomationElementNode(this, (Element) lChild, device, parentControl, null);
				if (lChildNode.hidden) {
					parentControl.addChild(lChildNode);
				} else if (lChildNode.visible) {
					children.add(lChildNode);
				}
			}
		}
		// micclass is put straight into the property map, after the children exist.
		if (AgentFlags.uftAddon) {
			properties.put("micclass", new NodeAttribute("micclass", TestableFactory.getMClass(this).getSimpleName(), false));
		}

		loaded = true;
	}

	/**
	 * Splits a bracketed bounding rectangle into its four values, separated by
	 * ';' or ','. Values of the form "key=value" are reduced to the value.
	 */
	private static String[] parseBoundingRectangle(String pBounds) {
		if (pBounds == null) {
			return null;
		}
		// The first and last characters are dropped as brackets without being checked. For
		// "{X=10;Y=20;Width=30,5;Height=40}" the ';' split gives four parts, the comma in "30,5"
		// becomes a decimal point and the "key=" prefixes are cut, giving 10, 20, 30.5 and 40.
		String lInner = pBounds.substring(1, pBounds.length() - 1);
		String[] lParts = lInner.split(";");
		if (lParts.length != 4) {
			// For "[10,20,30,40]" the ';' split gives one part, so commas separate the values; any
			// count other than four returns null and the caller keeps zero bounds.
			lParts = lInner.split(",");
			if (lParts.length != 4) {
				return null;
			}
		}
		for (int i = 0; i < lParts.length; i++) {
			lParts[i] = lParts[i].replaceAll(",", ".");
		}
		for (int i = 0; i < lParts.length; i++) {
			// indexOf returns -1 when there is no '=', so the whole part is kept.
			lParts[i] = lParts[i].substring(lParts[i].indexOf('=') + 1);
		}
		return lParts;
	}

}
