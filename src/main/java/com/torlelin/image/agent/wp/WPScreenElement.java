/*
 * Forms the base for nodes of a Windows Phone UI tree, each wrapping a DOM element from a device
 * dump with its device, parent control, bounds text and display flags. The property keys depend on
 * AgentFlags.uftAddon: in that mode name, class, x, y, width and height use alternate keys.
 * getPropertyValue maps lookups for "class" and "name" to those alternate keys. Helpers parse
 * bounds text, hide a subtree, and walk up parents to find an ancestor by base class or the
 * nearest ancestor with bounds.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.device.DeviceUiNode;
import com.torlelin.image.tree.NodeAttribute;
import com.torlelin.image.tree.UiNode;

import com.torlelin.config.AgentFlags;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Iterator;

import org.w3c.dom.Element;

public abstract class WPScreenElement extends DeviceUiNode {
	
	protected WindowsPhoneDevice device = null;
	protected Element element = null;
	protected UiNode parentControl = null;
	/**
	 * Raw four-part bounds text, separated by semicolons or commas, read by cloneNode through
	 * splitBounds.
	 */
	String boundsText = null;
	protected boolean selected = false;
	protected boolean visible = true;
	protected boolean hidden = false;
	protected String imageSource = null;
	protected String imageName = null;
	protected String cachedFrameworkId = null;
	int zIndex;
	protected HashSet<Integer> childIndices = new HashSet<Integer>();
	protected Rectangle bounds = null;
	/** Set once the node has read its element; init() then does nothing. */
	protected boolean loaded = false;
	/** A ListPicker's selected item and mode, which decide whether its items are shown. */
	String listPickerSelection = null;
	String listPickerMode = null;
	/** A ListBox's bounds. */
	protected Rectangle listBoxBounds = null;
	public static final String propertyKeyName;
    public static final String propertyKeyClass;
    public static final String propertyKeyX;
    public static final String propertyKeyY;
    public static final String propertyKeyHeight;
    public static final String propertyKeyWidth;

	static {
		propertyKeyName = (AgentFlags.uftAddon ? "identifier" : "name");
        propertyKeyClass = (AgentFlags.uftAddon ? "wp_class" : "class");
        propertyKeyX = (AgentFlags.uftAddon ? "dev_x" : "x");
        propertyKeyY = (AgentFlags.uftAddon ? "dev_y" : "y");
        propertyKeyHeight = (AgentFlags.uftAddon ? "dev_height" : "height");
        propertyKeyWidth = (AgentFlags.uftAddon ? "dev_width" : "width");
	}
	
	protected WPScreenElement(UiNode parent, Element element, WindowsPhoneDevice device, UiNode parentControl, String name) {
		super(parent, name);
		this.element = element;
		this.device = device;
		this.parentControl = parentControl;
	}
	
	@Override
	public final String getPropertyValue(String key) {
		if (AgentFlags.uftAddon) {
			// Only class and name are remapped here; x, y, width and height must be asked for by
			// their mode-specific keys.
			switch (key) {
				case "class": {
					key = "wp_class";
					break;
				}
				case "name": {
					key = "identifier";
					break;
				}
			}
		}
		// A missing key gives null, not an empty string.
		if (this.properties.containsKey(key)) {
			NodeAttribute node;
			return (node = this.properties.get(key)).value;
		}
		return null;
	}
	
	public final String getCachedFrameworkId() {
		return this.cachedFrameworkId;
	}
	
	public final HashSet<Integer> getChildIndices() {
		return this.childIndices;
	}
	
	public final Rectangle2D.Double cloneNode() {
		String[] values;
		// Returns null when the text is absent or does not give four parts. A part that is not a
		// number makes parseDouble throw NumberFormatException.
		if ((values = splitBounds(this.boundsText)) == null) {
			return null;
		}
		double x = Double.parseDouble(values[0]);
		double y = Double.parseDouble(values[1]);
		double w = Double.parseDouble(values[2]);
		double h = Double.parseDouble(values[3]);
		return new Rectangle2D.Double(x, y, w, h);
	}
	
	public final void hide() {
		// Because skipBlank is false, "true" is always stored. The recursion enters only
		// WPScreenElement children, so other node types and everything below them stay unmarked.
		this.setProperty("hidden", new NodeAttribute("hidden", "true"), false);
		Iterator iterator = this.getChildren().iterator();
		while (iterator.hasNext()) {
			UiNode child;
			if ((child = (UiNode)iterator.next()) instanceof WPScreenElement) {
				((WPScreenElement)child).hide();
			}
		}
	}
	
	public final String getFrameworkId() {
		return this.element.getAttribute("FrameworkId");
	}
	
	protected final void setProperty(String name, NodeAttribute value, boolean skipBlank) {
		// A null value is ignored, and with skipBlank an empty one is too. Every stored value
		// calls prepare, once per property set.
		if (value.value != null) {
			if (skipBlank && value.value.isEmpty()) {
				return;
			}
			this.properties.put(name, value);
			this.prepare();
		}
	}
	
	protected static String[] splitBounds(String bounds) {
		if (bounds == null) {
			return null;
		}
		String[] parts;
		// Semicolons are tried first so decimal commas survive. For example, "10,5;20;30,5;40"
		// becomes 10.5, 20, 30.5 and 40. Only when that split does not give four parts is the text
		// split on commas.
		if ((parts = bounds.split(";")) == null || parts.length != 4) {
			if ((parts = bounds.split(",")) == null || parts.length != 4) {
				return null;
			}
		}
		int i = 0;
		while (i < parts.length) {
			parts[i] = parts[i].replaceAll(",", ".");
			++i;
		}
		return parts;
	}
	
	protected final WPScreenElement findAncestorByBaseClass(String baseClass) {
		WPScreenElement currParent = (WPScreenElement)this.parent;
		while (currParent != null) {
			// Returns the nearest ancestor, never this node, whose baseClass equals the argument,
			// or null once the walk passes the root.
			if (currParent.getPropertyValue("baseClass").equals(baseClass)) {
				return currParent;
			}
			currParent = (WPScreenElement)currParent.parent;
		}
		return null;
	}
	
	protected final Rectangle getInheritedBounds() {
		WPScreenElement currParent = (WPScreenElement)this.parent;
		while (currParent != null) {
			// Returns the nearest ancestor's own Rectangle rather than a copy, so changing it
			// changes that ancestor.
			if (currParent.bounds != null) {
				return currParent.bounds;
			}
			currParent = (WPScreenElement)currParent.parent;
		}
		return null;
	}
}
