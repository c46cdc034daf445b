/*
 * Builds a UI tree node from a XAML visual-tree XML element. Its attributes decide whether the
 * node is shown, moved under the root as hidden, or dropped; it then stores bounds and text
 * properties and recurses into child elements. Several steps share state on the device: Pivot and
 * Panorama nodes register themselves as cachedRoot and cachedRootAlt, and their later item
 * descendants update zIndex, childIndices, nodeCount and depthCount there, so the results depend
 * on the order in which elements are loaded. The loaded flag makes loadFromElement run its full
 * body once per node.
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

final class XamlElementNode extends WPScreenElement {

	/**
	 * Creates the root node of the tree.
	 */
	XamlElementNode(Element pEl, WindowsPhoneDevice pDev, String pNativeB) {
		super(null, pEl, pDev, null, pNativeB);
		// The root is its own parentControl, and children receive that value through the
		// constructor, so hidden nodes anywhere in the tree end up under the root.
		parentControl = this;
		loadFromElement();
	}

	private XamlElementNode(UiNode parent, Element pEl, WindowsPhoneDevice pDev, UiNode pParentControl, String pNativeB) {
		super(parent, pEl, pDev, pParentControl, null);
		loadFromElement();
	}

	@Override
	public final void init() {
		loadFromElement();
	}

	/**
	 * Adds a node ahead of the existing children, re-parents it, then calls prepare(); does
	 * nothing when the child list or the node is null.
	 */
	public void insertChildAtStart(UiNode pChild) {
		if (children == null || pChild == null) {
			return;
		}
		pChild.setParent(this);
		children.add(0, pChild);
		prepare();
	}

	/**
	 * Recursively constructs a node hierarchy from the element. Used by both
	 * constructors.
	 */
	private void loadFromElement() {
		if (loaded || element == null) {
			return;
		}
		String lElName = element.getTagName();
		init(lElName);
		String lNBClass = element.getAttribute("et:nativeBaseType");
		String lHitTestVisible = element.getAttribute("IsHitTestVisible");
		String lVisibility = element.getAttribute("Visibility");
		String lXName = element.getAttribute("x:Name");
		String lContent = element.getAttribute("Content");
		setActivity(lContent);
		String lTxt = element.getAttribute("Text");
		String lDssBnds = element.getAttribute("et:screenRect");
		String lSelIndex = element.getAttribute("SelectedIndex");
		String lBoundEvents = element.getAttribute("et:boundEvents");

		String viewportHeight = element.getAttribute("ViewportHeight");
		String verticalOffset = element.getAttribute("VerticalOffset");
		String isSelected = element.getAttribute("IsSelected");

		String lBaseClass;
		// The native base type, mapped to a short name, decides the control kind; the tag name is
		// the fallback.
		if ((lBaseClass = ControlTypes.toShortControlName(lNBClass)) == null || lBaseClass.length() == 0) {
			lBaseClass = lElName;
		}

		if ("Panorama".equals(lBaseClass)) {
			int panoIndex = 0;
			// DOM getAttribute gives an empty string for a missing attribute, which parseInt
			// rejects, so a Panorama without SelectedIndex stores 0.
			try {
				panoIndex = Integer.parseInt(lSelIndex);
			} catch (Exception e) {
				// do nothing
			}
			device.nodeCount = panoIndex;
		}

		if ("PivotItem".equals(lBaseClass)) {
			if (device.cachedRoot != null) {
				device.cachedRoot.zIndex++;
			}
		}
		// Only the PanoramaItem whose position equals the selected index stays visible. With
		// nodeCount 2, the first two items see depthCount 0 and 1, are made invisible and count
		// up, and the third sees 2 and passes. Collapsed items also record their zIndex in
		// childIndices.
		if ("PanoramaItem".equals(lBaseClass)) {
			if (device.cachedRootAlt != null) {
				if ("Collapsed".equalsIgnoreCase(lVisibility)) {
					device.cachedRootAlt.childIndices.add(device.cachedRootAlt.zIndex);
				}
				device.cachedRootAlt.zIndex++;
				if (device.nodeCount != device.depthCount) {
					device.depthCount++;
					visible = false;
					return;
				}
				device.depthCount++;
			}
		}
		if ("PivotItem".equalsIgnoreCase(lBaseClass)) {
			if ("False".equals(lHitTestVisible)) {
				visible = false;
				return;
			}
		}

		if ("Collapsed".equalsIgnoreCase(lVisibility)) {
			visible = false;
			return;
		}

		// Input controls mark themselves selected, and because children are built after this
		// point, each child of such a node makes itself invisible and returns early.
		selected = ControlTypes.isInputControl(lBaseClass);
		WPScreenElement parentNode;
		if ((parentNode = (WPScreenElement) this.parent) != null && parentNode.selected) {
			visible = false;
			return;
		}

		if ("ListPicker".equals(lBaseClass)) {
			listPickerSelection = element.getAttribute("SelectedItem");
			listPickerMode = element.getAttribute("ListPickerMode");
		}
		// A ListPickerItem is kept if its Content matches the picker's SelectedItem or the picker
		// is Expanded; without a ListPicker ancestor it is dropped.
		if ("ListPickerItem".equals(lBaseClass)) {
			WPScreenElement lstPckr = findAncestorByBaseClass("ListPicker");

			if (lstPckr == null || lstPckr.listPickerSelection == null || !lstPckr.listPickerSelection.equals(lContent)) {
				if (lstPckr == null || lstPckr.listPickerMode == null || !lstPckr.listPickerMode.equals("Expanded")) {
					visible = false;
					return;
				}
			}
		}

		Rectangle lRect;
		{ // parse the screen bounds
			int lMinX = 0, lMinY = 0, lMaxX = 0, lMaxY = 0;
			if (lElName.equals("ApplicationBar")) {
				// A hidden ApplicationBar is attached under parentControl by its parent's child
				// loop instead of under its own parent.
				hidden = true;
			}
			// ApplicationBar.MenuItems enters this branch but matches neither inner case, so its
			// bounds stay all zero.
			if (lElName.equals("ApplicationBarIconButton") || lElName.equals("ApplicationBarMenuItem") || lElName.equals("MessageBox") || lElName.equals("et:Popup") || lElName.equals("ApplicationBar.MenuItems")) {
				if (lElName.equals("ApplicationBarIconButton") || lElName.equals("ApplicationBarMenuItem")) {
					// Buttons and menu items get synthetic 20x20 bounds in a row whose top is 30
					// pixels above the screen bottom. With maxNodes at 0 the first sits at x 0 and
					// the next at x 30, since each one advances the shared counter by 30.
					lMinX = device.maxNodes;
					lMinY = (int) device.getScreenDimension().getHeight() - 30;
					lMaxX = 20;
					lMaxY = 20;
					device.maxNodes += 30;

				} else if (lElName.equals("MessageBox") || lElName.equals("et:Popup")) {
					String[] temp = splitBounds(lDssBnds);
					// Dialogs start at (10, 10) and span the screen width less 20, taking their
					// height from the fourth bounds value, or 300 when bounds are missing; their
					// text comes from the lowercase text attribute.
					lMinX = 10;
					lMinY = 10;
					lMaxX = (int) device.getScreenDimension().getWidth() - 20;
					if (temp != null && temp[3] != null) {
						lMaxY = (int) Double.parseDouble(temp[3]);
					} else {
						lMaxY = 300;
					}
					lTxt = element.getAttribute("text");

				}
			} else {
				String[] lCr;
				// Without parseable bounds the method stops before properties, children or the
				// loaded flag are set, so a later init() tries again.
				if ((lCr = splitBounds(lDssBnds)) == null) {
					return;
				}
				// retrieve X, Y, width and height from the bounds string
				lMinX = (int) Double.parseDouble(lCr[0]);
				lMinY = (int) Double.parseDouble(lCr[1]);
				lMaxX = (int) Double.parseDouble(lCr[2]);
				lMaxY = (int) Double.parseDouble(lCr[3]);
			}
			lRect = new Rectangle(lMinX, lMinY, lMaxX, lMaxY);
		}
		bounds = lRect;
		String lVisBnds = lDssBnds; // set the visual bounds
		cachedFrameworkId = lSelIndex;

		if ("ListBoxItem".equalsIgnoreCase(lBaseClass)) {
			// A ListBoxItem lying wholly outside the inherited bounds is made invisible.
			Rectangle lParentBounds = getInheritedBounds();
			if (lParentBounds != null) {
				if (!lParentBounds.contains(lRect) && !lParentBounds.intersects(lRect)) {
					visible = false;
					return;
				}
			}
		}
		boolean lIsClickable = ControlTypes.isClickable(lBaseClass);
		if (lIsClickable) {
			// Clickable controls without Text show their Content instead.
			if (lTxt == null || lTxt.isEmpty()) {
				lTxt = lContent;
			}
		}

		setProperty("content", new NodeAttribute("content", lContent), false);
		setProperty("text", new NodeAttribute("text", lTxt), false);
		setProperty(propertyKeyName, new NodeAttribute(propertyKeyName, lXName), false);
		setProperty(propertyKeyClass, new NodeAttribute(propertyKeyClass, lElName, false), false);
		setProperty("baseClass", new NodeAttribute("baseClass", lBaseClass, false, false), false);
		setProperty("event", new NodeAttribute("event", lBoundEvents, false, false), false);
		setProperty(propertyKeyX, new NodeAttribute(propertyKeyX, String.valueOf(lRect.x)), false);
		setProperty(propertyKeyY, new NodeAttribute(propertyKeyY, String.valueOf(lRect.y)), false);
		setProperty(propertyKeyHeight, new NodeAttribute(propertyKeyHeight, String.valueOf(lRect.height)), false);
		setProperty(propertyKeyWidth, new NodeAttribute(propertyKeyWidth, String.valueOf(lRect.width)), false);
		setProperty("ViewportHeight", new NodeAttribute("ViewportHeight", String.valueOf(viewportHeight)), true);
		setProperty("VerticalOffset", new NodeAttribute("VerticalOffset", String.valueOf(verticalOffset)), true);
		setProperty("IsSelected", new NodeAttribute("IsSelected", isSelected), true);

		boundsText = lVisBnds;

		// Registered before the children are built so that its PivotItem and PanoramaItem
		// descendants update this node's counters.
		if ("Pivot".equals(lBaseClass)) {
			device.cachedRoot = this;
		}
		if ("Panorama".equals(lBaseClass)) {
			device.cachedRootAlt = this;
		}
		if ("ListBox".equals(lBaseClass)) {
			listBoxBounds = bounds;
		}
		// Load children
		NodeList lColl = element.getChildNodes();
		for (int i = 0; i < lColl.getLength(); i++) {
			Node lChild;
			if ((lChild = lColl.item(i)) instanceof Element) {
				XamlElementNode lChildNode = new XamlElementNode(this, (Element) lChild, device, parentControl, null);
				// hidden children are attached to parentControl rather than this node; invisible
				// children are dropped.
				if (lChildNode.hidden) {
					parentControl.addChild(lChildNode);
				} else if (lChildNode.visible) {
					children.add(lChildNode);
				}
			}
		}
		if (AgentFlags.uftAddon) {
			properties.put("micclass", new NodeAttribute("micclass", TestableFactory.getMClass(this).getSimpleName(), false));
		}
		loaded = true;
	}

}
