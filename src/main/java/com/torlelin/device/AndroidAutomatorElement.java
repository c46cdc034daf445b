/*
 * Builds a dump-tree element from an AndroidAutomatorNode. init() parses the node's bounds, copies
 * its attributes into the inherited properties map as non-editable attributes, and builds a child
 * element for each child node, passing down the same visible area so each child can set onScreen.
 * When AgentFlags.uftAddon is set, several properties are stored under other keys.
 * getPropertyValue translates the generic key names to those keys so that lookups still match. The
 * init field makes a completed init() return at once on later calls.
 */
package com.torlelin.device;

import com.torlelin.device.dump.AndroidAutomatorNode;
import com.torlelin.config.AgentFlags;
import com.torlelin.device.dump.AttributeBuilder;
import com.torlelin.dump.xml.SimpleDumpNode;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.agent.qtpaddin.TestableFactory;

import java.awt.Rectangle;

public class AndroidAutomatorElement extends SimpleDumpNode {
	/**
	 * Source node whose attributes init() copies; when null, init() returns without adding
	 * anything.
	 */
	private AndroidAutomatorNode node = null;
	/**
	 * Screen region compared with this element's bounds to set onScreen; handed unchanged to every
	 * child element.
	 */
	private Rectangle visibleArea;
	/**
	 * Set only at the end of a full init() run, so later calls return at once.
	 */
	private boolean init = false;

	/**
	 * Convenience constructor that always initializes immediately.
	 */
	public AndroidAutomatorElement(ViewNode parent, AndroidAutomatorNode node,
			String name, Rectangle visibleArea) {
		this(parent, node, true, name, visibleArea);
	}
	
	public AndroidAutomatorElement(ViewNode parent, AndroidAutomatorNode node, boolean init,
			String name, Rectangle visibleArea) {
		super(parent, name);
		// Node and visible area are assigned before init() runs, because init() reads both.
		this.visibleArea = visibleArea;
		this.node = node;
		setAutomator(true);
		// Passing false defers the property build until init() is called explicitly.
		if (init)
			init();
	}
	
	@Override
	public String getPropertyValue(String key) {
		if (AgentFlags.uftAddon) {
			// Translates generic names to the keys init() stores under when the flag is set, e.g.
			// "id" is read as "identifier"; other keys pass through unchanged.
			switch (key) {
			case "hint":
				key = "placeholder";
				break;
			case "id":
				key = "identifier";
				break;
			case "class":
				key = "android_class";
				break;
			case "contentDescription":
				key = "accessibilitylabel";
				break;
			default:
				break;
			}
		}

		return super.getPropertyValue(key);
	}

	@Override
	public void init() {
		if (init) {
			return;
		}
		
		if (node == null)
			return;
		
		// Passes the class name to the inherited one-argument init before any properties are
		// filled.
		init(node.getClazz());
		
		//geometry 
		String bounds = node.getBounds();
		
		if (bounds != null) {
			// bounds look like "[x1,y1][x2,y2]"
			String values[] = bounds.split("[\\[\\,\\]]");
			// Example: "[0,10][100,60]" splits into "", "0", "10", "", "100", "60", giving x 0, y
			// 10, width 100 and height 50.
			int x = Integer.parseInt(values[1]);
			int y = Integer.parseInt(values[2]);
			setBounds(new Rectangle(x, y,	Integer.parseInt(values[4]) - x, 
					Integer.parseInt(values[5]) - y));
		}

		//id
		String id = node.getId();
		if (id != null && !id.isEmpty()) {
			String id_ = id;
			int index = id.indexOf('/');
			// Keeps the part after the slash, e.g. "pkg:id/ok" becomes "ok"; the full string is
			// stored separately under resource-id.
			if (index >= 0)
				id_ = id.split("/")[1];
			String key = AgentFlags.uftAddon ? "identifier": "id";
			properties.put(key, new AttributeBuilder().name(key).value(id_).editable(false).build());
			key = "resource-id";
			properties.put(key, new AttributeBuilder().name(key).value(id).editable(false).build());
		}

		//class
		String clazz = node.getClazz();
		if (clazz != null) {
			// Stored as android_class under the flag, matching the mapping in getPropertyValue.
			String key = AgentFlags.uftAddon ? "android_class" : "class";
			properties.put(key, new AttributeBuilder().name(key).value(clazz).editable(false).build());
		}

		//text
		String text = node.getText();
		if (text != null && !text.isEmpty()) {
			String key = "text";
			properties.put(key, new AttributeBuilder().name(key).value(text).editable(false).build());
		}

		//content-desc
		String contentDescription = node.getContentDesc();
		
		if (contentDescription != null && !contentDescription.isEmpty()) {
			String key = AgentFlags.uftAddon ? "accessibilitylabel" :"contentDescription";
			// These two entries stay editable, AttributeBuilder's default, unlike the others here,
			// which set editable(false).
			properties.put(key, new AttributeBuilder().name(key).value(contentDescription).build());
			key = "content-desc";
			properties.put(key, new AttributeBuilder().name(key).value(contentDescription).build());
		}

		boolean enabled = node.isEnabled();
		String key = "enabled";
		properties.put(key, new AttributeBuilder().name(key).value(String.valueOf(enabled)).editable(false)
				.build());

		boolean checkable = node.isCheckable();
		key = "checkable";
		properties.put(key, new AttributeBuilder().name(key).value(String.valueOf(checkable)).editable(false)
				.build());

		// checked is recorded only for checkable nodes, and focused below only for focusable ones.
		if (checkable) {
			boolean checked = node.isChecked();
			key = "checked";
			properties.put(key, new AttributeBuilder().name(key).value(String.valueOf(checked)).editable(false)
					.build());
		}

		boolean focusable = node.isFocusable();
		key = "focusable";
		properties.put(key, new AttributeBuilder().name(key).value(String.valueOf(focusable)).editable(false)
				.build());

		if (focusable) {
			boolean focused = node.isFocused();
			key = "focused";
			properties.put(key, new AttributeBuilder().name(key).value(String.valueOf(focused))
					.editable(false).build());
		}

		int index = node.getIndex();
		key = "index";
		properties.put(key,
				new AttributeBuilder().name(key).value(String.valueOf(index)).editable(false)
						.build());

		key = "bounds";
		// Stores the raw bounds string, which is null when the node has none.
		properties.put(key, new AttributeBuilder().name(key).value(bounds).editable(false).build());

		// hidden is the inverse of the node's visible-to-user flag.
		boolean hidden = (node.isVisibleToUser() == false);
		key = "hidden";
		properties.put(key, new AttributeBuilder().name(key).value(String.valueOf(hidden))
				.editable(false).build());

		boolean clickable = node.isClickable();
		key = "clickable";
		properties.put(key,
				new AttributeBuilder().name(key).value(String.valueOf(clickable)).editable(false).build());

		boolean longClickable = node.isLongClickable();
		key = "long-clickable";
		properties.put(
				key,
				new AttributeBuilder().name(key).value(String.valueOf(longClickable)).editable(false).build());
		// The same long-click value is stored under both the hyphenated and the camel-case key.
		key = "longClickable";
		properties.put(
				key,
				new AttributeBuilder().name(key).value(String.valueOf(longClickable)).editable(false).build());

		boolean password = node.isPassword();
		key = "password";
		properties.put(key,
				new AttributeBuilder().name(key).value(String.valueOf(password)).editable(false).build());

		boolean scrollable = node.isScrollable();
		key = "scrollable";
		properties.put(key,
				new AttributeBuilder().name(key).value(String.valueOf(scrollable)).editable(false).build());

		boolean selected = node.isSelected();
		key = "selected";
		properties.put(key,
				new AttributeBuilder().name(key).value(String.valueOf(selected)).editable(false).build());

		// childs ends true when the node has no child array or an empty one, so the top property
		// marks leaf elements.
		boolean childs = true;
		if (node.getChild() != null) {
			childs = node.getChild().length == 0;
			for (int ndx = 0; ndx < node.getChild().length; ndx++) {
				AndroidAutomatorNode child = node.getChild()[ndx];
				// Each child is built with init true, so the whole subtree is created eagerly and
				// recursively, with a null name and the same visible area.
				appendChild(new AndroidAutomatorElement(this, child, true, null, this.visibleArea));
			}
		}

		key = "top";
		properties.put(key,	new AttributeBuilder().name(key).value(String.valueOf(childs)).editable(false).build());
		Rectangle geometry = getBounds();
		if (geometry != null) {
			Rectangle rect = new Rectangle(geometry.x, geometry.y,
					geometry.width, geometry.height);
			key = "onScreen";
			boolean visible = false;
			
			// With no visible area onScreen stays false; otherwise it is true when the rectangles
			// overlap, e.g. bounds (0,10,100,50) against area (0,0,1080,1920) gives true.
			if (visibleArea != null) {
				visible = visibleArea.intersects(rect);
			}
			properties.put(key,
					new AttributeBuilder().name(key).value(String.valueOf(visible)).editable(false)
							.build());
			// Geometry keys gain a dev_ prefix under the flag.
			key = (AgentFlags.uftAddon) ? "dev_x": "x";
			properties.put(key,
					new AttributeBuilder().name(key).value(String.valueOf(geometry.x)).editable(false).build());
			key = (AgentFlags.uftAddon) ? "dev_y" :  "y";
			properties.put(key,
					new AttributeBuilder().name(key).value(String.valueOf(geometry.y)).editable(false).build());
			key = (AgentFlags.uftAddon) ? "dev_width" :"width";
			properties.put(key,
					new AttributeBuilder().name(key).value(String.valueOf(geometry.width)).editable(false)
							.build());
			key = (AgentFlags.uftAddon) ? "dev_height" :"height";
			properties.put(key,
					new AttributeBuilder().name(key).value(String.valueOf(geometry.height)).editable(false)
							.build());
		}
		
		// NAF is added only when true; it is never written as false.
		if (isNaf()) {
			key = "NAF";
			properties.put(key, new AttributeBuilder().name(key).value(String.valueOf(true)).editable(false)
					.build());
		}
		
		String packageName = node.getPackageName();

		if (packageName != null) {
			key = "package";
			properties.put(key, new AttributeBuilder().name(key).value(packageName).editable(false).build());
		}

		String knownSuperClass = node.getKnownSuperClass();
		key = AgentFlags.uftAddon ? "known_class" : "knownSuperClass";
		// Falls back to the node's class name, which may itself be null.
		if (knownSuperClass != null) {
			properties.put(key, new AttributeBuilder().name(key).value(knownSuperClass).editable(false).build());
		} else {
			properties.put(key, new AttributeBuilder().name(key).value(clazz).editable(false).build());
		}
		if (AgentFlags.uftAddon) {
			// Runs after the other properties and the children have been added.
			properties.put("micclass", new AttributeBuilder().name("micclass").value(TestableFactory.getMClass(this).getSimpleName()).editable(false).build());
		}

		// Marked done only after every step above succeeded; an exception leaves it false, so a
		// later call starts over.
		init = true;
	}


	/**
	 * Requires a non-null node. Only null text and content-desc count as missing here, whereas
	 * init() also skips empty ones.
	 */
	public boolean isNaf() {
		return node.getContentDesc() == null && node.getText() == null
				&& node.isClickable() && node.isEnabled();
	}
}
