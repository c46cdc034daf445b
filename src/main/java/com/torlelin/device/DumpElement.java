/*
 * Builds a dump-tree node from a UIElement, creating one child node per subview through the same
 * constructor and filling in attributes for identity, text, colors, bounds and state, whose names
 * change when AgentFlags.uftAddon is set. Static passes then post-process a tree of ViewNodes.
 * markHidden pushes hidden state down to descendants, and markOnScreen flags nodes whose bounds
 * intersect a screen rectangle. markTop, markTopLevel and markTopmost choose "top" nodes by
 * testing each candidate's center against the bounds of nodes already accepted. The top passes
 * drop only nodes whose onScreen value is already "false", so they depend on markOnScreen having
 * run first.
 */
package com.torlelin.device;

import com.torlelin.dump.xml.AbstractDumpNode;
import com.torlelin.dump.xml.SimpleDumpNode;
import com.torlelin.config.AgentFlags;
import com.torlelin.device.dump.AttributeBuilder;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.agent.appiphone.uinative.ElementClassIndex;
import com.torlelin.image.agent.appiphone.uinative.UIElement;
import com.torlelin.image.agent.qtpaddin.TestableFactory;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class DumpElement extends SimpleDumpNode {
	private static Logger log = Logger.getLogger(DumpElement.class);

	private UIElement uiElement = null;
	private boolean init = false;

	public DumpElement(UIElement element, AbstractDumpNode parent, RectangleMapper visiblelMapper,
			String id) {
		super(parent, visiblelMapper, id);
		this.uiElement = element;
		// This must come before init(), because setAttributeIfNotAutomator reads isAutomator to
		// decide whether each attribute is read-only.
		if (uiElement != null) setAutomator(uiElement.isAutomator());
		// Constructing the root builds the whole subtree, because every child DumpElement created
		// in init runs this constructor too.
		init();
	}

	UIElement getUiElement() {
		return uiElement;
	}

	/**
	 * Under the flag, translates the default names to the alternate names that init writes in that
	 * mode; for example, class becomes ios_class. Any other name passes unchanged to the
	 * superclass mapping.
	 */
	@Override
	protected String mapAttributeName(String name) {
		if (AgentFlags.uftAddon) {
			switch (name) {
				case "class": name = "ios_class"; break;
				case "accessibilityIdentifier": name = "identifier"; break;
				case "accessibilityLabel": name = "accessibilitylabel"; break;
				case "textColor": name = "foreground"; break;
				case "backgroundColor" : name = "background"; break;
			}
		}
		return super.mapAttributeName(name);
	}

	// @formatter:off
	@Override
	public void init() {
		if (init) return; // Already initialized
		// A null element falls back to the superclass init and does not set the init flag here.
		if (uiElement == null) {super.init(); return;}
		
		// The bundle id becomes an attribute and also sets the node's activity.
		if (uiElement.getBundleId()!=null){
			setAttributeIfNotAutomator("bundleId", uiElement.getBundleId());
			setActivity(uiElement.getBundleId());
		}
		init(uiElement.getClazz());

		UIElement[] subs = uiElement.getSubviews();
		if (subs != null) {
			for (UIElement e : subs) {
				// Each child is fully initialized by its constructor before the duplicate check
				// runs; a child that hasChild reports as present is dropped.
				DumpElement n = new DumpElement(e, this, getVisibleMapper(), null);				
				if ((!hasChild(n)))
					addChild(n);
			}
		}
		// A missing frame gives empty visible bounds at 0,0. Otherwise the frame values are
		// truncated to int; for example, an origin.x of 10.7 becomes 10.
		if (uiElement.getAccessibilityFrame()==null){
			setVisibleBounds(new Rectangle());
			log.debug("got element in dump without accessibilityFrame, will initiate with Rectangle(0,0,0,0)");
		}
		else 
			setVisibleBounds(new Rectangle((int) uiElement.getAccessibilityFrame().origin.x,
					(int) uiElement.getAccessibilityFrame().origin.y, 
					(int) uiElement.getAccessibilityFrame().size.width,
					(int) uiElement.getAccessibilityFrame().size.height));
		// Device bounds are derived from the visible bounds through the shared mapper, so this
		// must follow setVisibleBounds. The x, y, width and height attributes below use these
		// mapped bounds.
		setBounds(getVisibleMapper().map(getVisibleBounds()));
		
		if (uiElement.getAccessibilityLabel() != null) 
			setAttributeIfNotAutomator(AgentFlags.uftAddon ? "accessibilitylabel" : "accessibilityLabel", uiElement.getAccessibilityLabel());
		if (uiElement.getAccessibilityIdentifier() != null) 
			setAttributeIfNotAutomator(AgentFlags.uftAddon ? "identifier" : "accessibilityIdentifier", uiElement.getAccessibilityIdentifier());
		if (uiElement.getValue() != null) 
			setAttributeIfNotAutomator("value", uiElement.getValue());
		if (uiElement.getText() != null) 
			setAttributeIfNotAutomator("text", uiElement.getText());
		// A value of -1 means no checked state, and no attribute is written. A value of 0 maps to
		// off, and any other value maps to on.
		if (uiElement.getChecked() != -1) 
			setAttributeIfNotAutomator(AgentFlags.uftAddon ? "checked" :"status", uiElement.getChecked() == 0 ? "off" : "on");
		if (uiElement.getXcElementType() != null) 
			setAttributeIfNotAutomator("XCElementType", uiElement.getXcElementType());
		if (uiElement.getName() != null) 
			setAttributeIfNotAutomator("name", uiElement.getName());
		if (uiElement.getID() != null) 
			setAttributeIfNotAutomator("id", uiElement.getID());
		if (uiElement.getLabel() != null) 
			setAttributeIfNotAutomator("label", uiElement.getLabel());
		if (uiElement.getPlaceholder() != null) 
			setAttributeIfNotAutomator("placeholder", uiElement.getPlaceholder());
		
		// Unlike most attributes, tag, focused, alpha and enabled are written read-only even for
		// automator nodes.
		if (uiElement.getTag() != null) 
			setAttribute("tag", uiElement.getTag(),true);
		
		if (uiElement.getClazz() != null) 
			setAttributeIfNotAutomator(AgentFlags.uftAddon ? "ios_class" : "class", uiElement.getClazz());
		if (uiElement.getKnownSuperClass() != null) 
			setAttributeIfNotAutomator(AgentFlags.uftAddon ? "known_class" : "knownSuperClass", uiElement.getKnownSuperClass());

		// focused is written only when true; no false value is recorded.
		if (uiElement.getIsFirstResponder() == (boolean)true) 
			setAttribute("focused", "true",true);
		
		// A null or empty alpha is skipped.
		if (uiElement.getAlpha() != null && !uiElement.getAlpha().isEmpty()) 
			setAttribute("alpha", uiElement.getAlpha(),true);
		
		
		// Each channel in the range 0 to 1 is scaled by 255, truncated, masked to its low 8 bits
		// and written as two uppercase hex digits. For example, red 1.0, green 0.5 and blue 0.02
		// give 255, 127 and 5, which produce 0xFF7F05. Any exception drops the attribute, because
		// it is set only after all three channels are built.
		if (uiElement.getExperiTextColor() != null)
			try{
				StringBuilder textColor = new StringBuilder();
				textColor.append("0x");
				String rr = Integer
						.toString((int) (uiElement.getExperiTextColor().red* 255.0) & 0xff, 16)
						.toUpperCase();
				// Masking keeps each channel to at most two hex digits, and this padding makes it
				// exactly two, so 5 becomes 05.
				if (rr.length() == 1)
					rr = "0" + rr;
				textColor.append(rr);
				String rg = Integer
						.toString(
								(int) (uiElement.getExperiTextColor().green* 255.0) & 0xff,
								16).toUpperCase();
				if (rg.length() == 1)
					rg = "0" + rg;
				textColor.append(rg);
				String rb = Integer
						.toString(
								(int) (uiElement.getExperiTextColor().blue* 255.0) & 0xff,
								16).toUpperCase();
				if (rb.length() == 1)
					rb = "0" + rb;
				
				textColor.append(rb);
				setAttribute(AgentFlags.uftAddon ? "foreground" : "textColor", textColor.toString(),false);
			}catch (Exception e){}

		// Uses the same encoding as the text color, written under the background name.
		if (uiElement.getExperiBackgroundColor() != null)
			try{
				StringBuilder backgroundColor = new StringBuilder();
				backgroundColor.append("0x");
				String rr = Integer
						.toString((int) (uiElement.getExperiBackgroundColor().red* 255.0) & 0xff, 16)
						.toUpperCase();
				if (rr.length() == 1)
					rr = "0" + rr;
				backgroundColor.append(rr);
				String rg = Integer
						.toString(
								(int) (uiElement.getExperiBackgroundColor().green * 255.0) & 0xff,
								16).toUpperCase();
				if (rg.length() == 1)
					rg = "0" + rg;
				backgroundColor.append(rg);
				String rb = Integer
						.toString(
								(int) (uiElement.getExperiBackgroundColor().blue* 255.0) & 0xff,
								16).toUpperCase();
				if (rb.length() == 1)
					rb = "0" + rb;
				backgroundColor.append(rb);
				setAttribute(AgentFlags.uftAddon ? "background" : "backgroundColor", backgroundColor.toString(),false);
			}catch (Exception e){}
		
		// enabled is written for every element, true or false.
		setAttribute("enabled", String.valueOf(uiElement.getIsEnabled()),true);
		
		// Position and size come from the mapped bounds, not from the raw accessibility frame.
		if (getBounds() != null){
			setAttribute(AgentFlags.uftAddon ? "dev_x" : "x", String.valueOf(getBounds().x),false);
			setAttribute(AgentFlags.uftAddon ? "dev_y" : "y", String.valueOf(getBounds().y),false);
			setAttribute(AgentFlags.uftAddon ? "dev_width" : "width", String.valueOf(getBounds().width),false);
			setAttribute(AgentFlags.uftAddon ? "dev_height" : "height", String.valueOf(getBounds().height),false);				
		}

		// hidden is computed by UIElement.isHidden and left writable so that later passes can
		// change it.
		setAttribute("hidden", String.valueOf(UIElement.isHidden(uiElement)),false);
		
		// This is computed last, so getMClass receives the node with all other attributes already
		// set.
		if (AgentFlags.uftAddon) setAttribute("micclass", TestableFactory.getMClass(this).getSimpleName(), false);
		
		init = true;
	}
	// @formatter:on
	
	private void setAttribute(String key,String value, boolean readOnly) {
		setProperty(key, new AttributeBuilder().name(key).value(value).readOnly(readOnly).build());
	}
	
	/**
	 * Automator nodes get writable attributes, and all other nodes get read-only ones.
	 */
	private void setAttributeIfNotAutomator(String attr, String val) {
		setAttribute(attr, val, !isAutomator());
	}

	@Override
	public String getNodeName() {
		// XCElementType names the node when it is present and non-empty; otherwise the superclass
		// name is used.
		String ret = getPropertyValue("XCElementType");
		if (ret == null || ret.isEmpty()) {
			ret = super.getNodeName();
		}
		return ret;
	}
	
	/**
	 * Runs markHidden without exempting scroll views, so descendants of hidden nodes are tagged
	 * parentHidden.
	 */
	public static void hideElements(ViewNode node, boolean hidden) {
		markHidden(node, hidden, false);
	}
	
	/**
	 * The hidden argument says whether an ancestor is hidden. A node reached with hidden true,
	 * when scroll views are not exempted, gets parentHidden=true; otherwise its own hidden
	 * attribute decides what its children inherit. Example, starting at the root with hidden
	 * false: a node whose hidden is "true" is not tagged itself, but each of its descendants is.
	 * With ignoreScrollViews set, no parentHidden is ever written, and a UIAScrollView's own
	 * hidden value is not passed on, though hidden inherited from above still is.
	 */
	public static void markHidden(ViewNode node, boolean hidden, boolean ignoreScrollViews) {
		boolean hidden2 = hidden;
		if (hidden && !ignoreScrollViews) {
			String key = "parentHidden";
			String value = "true";
			node.setProperty(key, new AttributeBuilder().name(key).value(value).readOnly(false).build());
		} else {
			String hiddenProperty = node.hasOwnProperty("hidden") ? node.getPropertyValue("hidden") : null;
			// Only the node's own properties are read. A missing class becomes an empty string,
			// which never equals the scroll view name.
			String clazz = node.hasOwnProperty("class") ? node.getPropertyValue("class") : "";
			if ("true".equalsIgnoreCase(hiddenProperty) && 
					(!ignoreScrollViews || !ElementClassIndex.UIAScrollView.name().equals(clazz))) {
				hidden2 = true;
			}
		}
		for (ViewNode child : node.getChildren()) {
			markHidden(child, hidden2, ignoreScrollViews);
		}
	}
	
	/**
	 * With no rectangle, the first child's bounds serve as the screen area, and that rectangle is
	 * passed unchanged to every descendant. onScreen and visible are "true" only when the node's
	 * bounds intersect the rectangle; null bounds or no rectangle give "false".
	 */
	public static void markOnScreen(ViewNode node, Rectangle rect) {
		if (rect == null && node.getFirstChild() != null) {
			rect = node.getFirstChild().getBounds();
		}
		String value = "false";
		final Rectangle bounds = node.getBounds();
		if (bounds != null && rect!= null && rect.intersects(bounds)) {
			value = "true";
		}
		String key = AgentFlags.uftAddon ? "on_screen" : "onScreen";
		// A node that already has the key keeps its value and its whole subtree is skipped, so a
		// second call does not overwrite earlier marks.
		if (node.hasOwnProperty(key))
			return;
		node.setProperty(key, new AttributeBuilder().name(key).value(value).readOnly(false).build());
		setVisible(node, value);
		for (ViewNode child : node.getChildren()) {
			markOnScreen(child, rect);
		}
	}
	
	private static void setVisible(ViewNode node, String value) {
		String key = "visible";
		node.setProperty(key, new AttributeBuilder().name(key).value(value).readOnly(false).build());
	}
	
	/**
	 * If the filtered tree already has a top property, the web element tree is marked instead of
	 * the filtered one.
	 */
	public static void markTop(ViewNode filteredRoot, WebElementNode webElementRoot) {
		markTopLevel(filteredRoot.containsProperty("top") ? webElementRoot : filteredRoot);
	}

	// Marks top elements, checking each element against the elements already found on top
	public static void markTopElements(ViewNode node) {
		LinkedList<ViewNode> stack = new LinkedList<ViewNode>();
		collectChildrenPostOrder(node, stack);
		
		Set<ViewNode> top = new HashSet<ViewNode>();
		// Each node is visited after its descendants, with siblings taken last to first. Every
		// node is reset to top=false before any test.
		for (ViewNode node2 : stack) {
			ViewNode n = node2;
			n.setProperty("top", new AttributeBuilder().name("top").value("false").readOnly(false).build());
			Rectangle bounds = n.getBounds();
			String clazz = n.getPropertyValue(AgentFlags.uftAddon ? "known_class" : "knownSuperClass");
			if (clazz == null) clazz = n.getPropertyValue("class");
			if (bounds != null) {
				Point center = new Point((int)bounds.getCenterX(), (int)bounds.getCenterY());
				boolean mark = true;
				// Zero-area, scrollable and explicitly off-screen nodes keep top=false and never
				// enter the covering set. A missing onScreen value does not exclude a node.
				if (n.getBounds().getWidth() * n.getBounds().getHeight() == 0) 
					mark = false;
				else if (n.isScrollable())
					mark = false;
				else if ("false".equals(n.getPropertyValue(AgentFlags.uftAddon ? "on_screen" : "onScreen")))
					mark = false;
				if (mark) {
					// A node starts as top unless the device excludes its class, and it loses top
					// when its center lies inside any node already in the set. For example, a
					// button centered at (50,50) under an accepted node spanning (0,0,100,100)
					// becomes false.
					boolean isTop = ! IosSessionHolder.getCurrentDevice().isExcludedFromTop(clazz);
					boolean coveredByAncestor = false;
					for (ViewNode tp : top) {						
						Rectangle coverBounds = tp.getBounds();
						if (coverBounds.contains(center)) {
							isTop = false;
							if (tp.isAncestorOf(n)) {
								if (IosSessionHolder.getCurrentDevice().isOverlayClass(clazz))
									isTop = true;
								coveredByAncestor = true;
							}
						}
					}
					if (isTop) {
						n.setProperty("top", new AttributeBuilder().name("top").value("true").readOnly(false).build());
					}									
					// Nodes covered only by an ancestor still join the set, so they can cover
					// nodes visited later.
					if (isTop || coveredByAncestor) top.add(n);
				}
			}
		}
	}	
	
	private static void collectChildrenPostOrder(ViewNode node, List<ViewNode> collection) {
		List<ViewNode> chCol = new LinkedList<ViewNode>(node.getChildren());
		Collections.reverse(chCol);
		for (ViewNode chn : chCol ) {
			collectChildrenPostOrder(chn, collection);
		}
		collection.add(node);
	}
	
	public static void markTopLevel(ViewNode node) {
		markTopmost(node, true);
	}
	
	/**
	 * When TOP_VERSION is the string 8.3, the markTopElements pass is used instead. Otherwise
	 * nodes are walked in collectElements order, and each node first gets a default top value. If
	 * any node already has top, the walk stops there, and the remaining nodes keep whatever values
	 * they had.
	 */
	public static void markTopmost(ViewNode node, boolean reverseOrder) {
		
		ImageStudioConfiguration imageStudioConfiguration = ImageStudioConfiguration.getInstance2();
		Object curVer = imageStudioConfiguration.getProperty(ProjectProperty.TOP_VERSION);
		if ("8.3".equals(curVer)) {
			markTopElements(node);
			return;
		}
		
		LinkedList<ViewNode> stack = new LinkedList<ViewNode>();
		collectElements(node, stack, reverseOrder);
		Set<ViewNode> top = new HashSet<ViewNode>();
		// For an automator root, every visited node gets top=true from markTopIfUnset and the
		// geometric test is skipped.
		final boolean isNativeAutomator = node.isAutomator();
		for (ViewNode node2 : stack) {
			ViewNode n = node2;
            final boolean markDone = markTopIfUnset(n, isNativeAutomator);
            if (markDone) {
            	break;
            } else if (node.isAutomator()) {
            	continue;
            }
			Rectangle bounds = n.getBounds();
			String clazz = n.getPropertyValue(AgentFlags.uftAddon ? "known_class" : "knownSuperClass");
			if (clazz == null) clazz = n.getPropertyValue("class");
			if (bounds != null) {
				Point center = new Point((int)bounds.getCenterX(), (int)bounds.getCenterY());
				boolean mark = true;
				// Uses the same candidate filters as markTopElements; nodes rejected here keep the
				// default false set above.
				if (n.getBounds().getWidth() * n.getBounds().getHeight() == 0) 
					mark = false;
				else if (n.isScrollable())
					mark = false;
				else if ("false".equals(n.getPropertyValue(AgentFlags.uftAddon ? "on_screen" : "onScreen")))
					mark = false;
				if (mark) {
					boolean isTop = ! IosSessionHolder.getCurrentDevice().isExcludedFromTop(clazz);
					// nativeKeepAlive lets a node with an accepted ancestor join the covering set
					// even when it is not top, unless its first child's class is UIAStatusBar or
					// UIAKeyboard. A node with no children or a missing class counts as kept.
					boolean nativeKeepAlive = false;
					for (ViewNode tp : top) {
						if (tp.isAncestorOf(n)) {
							try {
								if (!((ViewNode)n.getChildren().get(0)).getPropertyValue("class").equals("UIAStatusBar")
										&& !((ViewNode)n.getChildren().get(0)).getPropertyValue("class").equals("UIAKeyboard")) {
									nativeKeepAlive = true;
								}
							} catch (Exception e) {
								// Failsafe : children incosistencies
								nativeKeepAlive = true;
							}
						}
						
						Rectangle coverBounds = tp.getBounds();
						// A covered node loses top, with two exceptions. An overlay class under a
						// covering ancestor that is not an overlay stays top. A node that is
						// itself an ancestor of the covering node also stays top, so a container
						// is not hidden by its own descendant.
						if (coverBounds.contains(center)) {
							isTop = false;
							
							if (tp.isAncestorOf(n)) {
								String clazzAncestor = tp.getPropertyValue(AgentFlags.uftAddon ? "known_class" : "knownSuperClass");
								if (clazzAncestor == null) clazzAncestor = tp.getPropertyValue("class");
								if (IosSessionHolder.getCurrentDevice().isOverlayClass(clazz)) {
									if (!IosSessionHolder.getCurrentDevice().isOverlayClass(clazzAncestor))
										isTop = true;
								}
							} else if (n.isAncestorOf(tp)) {
								isTop = true;
							}
						}
					}
					
					if (isTop) {
						n.setProperty("top", new AttributeBuilder().name("top").value("true").readOnly(false).build());
					}
										
					if (isTop || nativeKeepAlive) top.add(n);
				}
			}
		}
	}

	/**
	 * Returns true and leaves the value unchanged when top is already present. Otherwise it writes
	 * the root's automator flag as text, true or false, and returns false.
	 */
	public static boolean markTopIfUnset(ViewNode n, boolean isNativeAutomator) {
		if (n.hasOwnProperty("top")) {
				log.warn("Some elements already have 'top' property. Returning.");
				return true;
		}
		n.setProperty("top", new AttributeBuilder().name("top").value(Boolean.toString(isNativeAutomator)).readOnly(false).build());
		return false;
	}

	/**
	 * Post-order collection. Children are reversed at every level when reverseOrder is true, and otherwise
	 * only under the root.
	 */
	private static void collectElements(ViewNode node, List<ViewNode> collection, boolean reverseOrder) {
		List<ViewNode> children = node.getChildren();
		// A null child list is treated as a leaf.
		if (children != null) {
			LinkedList<ViewNode> childrenStack = new LinkedList<ViewNode>(children);
			if (reverseOrder || node.getParent() == null)
				Collections.reverse(childrenStack);
			for (ViewNode ch : childrenStack) {
					collectElements(ch, collection, reverseOrder);
			}
		}
		collection.add(node);
	}

}
