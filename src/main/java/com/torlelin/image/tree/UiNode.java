/*
 * Contract for elements of the UI tree: parent and child links, an attribute map, bounds,
 * selection and visibility flags, XML output and painting.
 */
package com.torlelin.image.tree;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.LinkedHashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface UiNode extends Cloneable
{
	public List<UiNode> getChildren();
	public void addChild(UiNode node);
	/**
	 * Insertion-ordered map from attribute name. NodeXmlWriter writes attributes in this order and
	 * reads element text under the key text.
	 */
	public LinkedHashMap<String, NodeAttribute> getAttributes();
	public Rectangle getBounds();
	public Rectangle getDeviceLocation();

	public UiNode getParent();
	public void setParent(UiNode node);
	public UiNode getNextSibling();

	public void writeXml(Element node, Document doc);

	/**
	 * ElementTree passes main as true for the full tree and false when repainting the selected
	 * node over it.
	 */
	public void paint(Graphics g, double zoom, boolean fill, Rectangle clipBounds, int xOffset, int yOffset, boolean main);

	public boolean isEncoded();

	public String getPropertyValue(String name);

	public boolean isIgnored();
	public void setSelected(boolean val);

	public boolean isVisible();
	public void setVisible(boolean val);
	public boolean isDisabled();

	public String getIdentification();

	public boolean isHidden();
	
	public void setExpanded(boolean b);
	
	public boolean isScrollable();
	
	public String getActivity();

	public boolean isKeyboardOpen();

	public Rectangle getDeviceBounds();
	
	public String getKnownSuperClass();

	public UiNode copy();

	public boolean equals(Object object, boolean ignore);

	public String getSource();
	
	public boolean containsNode(UiNode node);

	public Document getDocument();

	/**
	 * ElementTree calls this on its root before merging a web dump.
	 */
	public void prepare();

	public void clearCache();
}
