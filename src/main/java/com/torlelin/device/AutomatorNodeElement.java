/*
 * Wraps an automator dump node as a SimpleDumpNode element. init copies the node's class, bounds
 * and flags into named attributes and wraps each child in a new element, so building the root
 * builds the whole tree. When AgentFlags.uftAddon is set, several attribute names switch to
 * alternate spellings, both when they are added and in translateAttributeName. The visible
 * rectangle is passed unchanged to every child and decides each element's onScreen value.
 */
package com.torlelin.device;

import com.torlelin.config.AgentFlags;
import com.torlelin.device.dump.AndroidAutomatorNode;
import com.torlelin.device.dump.AttributeBuilder;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.dump.xml.SimpleDumpNode;
import com.torlelin.image.agent.qtpaddin.TestableFactory;

import java.awt.Rectangle;

public class AutomatorNodeElement extends SimpleDumpNode {

	/**
	 * Shared by reference with every child element built from this one.
	 */
	private Rectangle visibleRect;
	private AndroidAutomatorNode node = null;
	/**
	 * Set at the end of init, so any later call returns at once.
	 */
	private boolean init = false;
	private ViewNode parent;

	public AutomatorNodeElement(ViewNode root, AndroidAutomatorNode node, String idPrefix, Rectangle visibleRect) {
		this(root, node, true, idPrefix, visibleRect);
	}

	/**
	 * Here the init parameter shadows the field; both call sites pass true, so each element is
	 * filled in as it is built.
	 */
	private AutomatorNodeElement(ViewNode parent, AndroidAutomatorNode node, boolean init, String idPrefix,
								 Rectangle visibleRect) {
		super(parent, idPrefix);
		this.visibleRect = visibleRect;
		this.node = node;
		setAutomator(true);
		if (init)
			init();

	}

	@Override
	protected String translateAttributeName(String originalName) {
		String name = originalName;
		if (AgentFlags.uftAddon) {
			switch (name) {
				case "id":
					name = "identifier";
					break;
				case "class":
					name = "android_class";
					break;
				case "contentDescription":
					name = "accessibilitylabel";
					break;
				case "hint":
					name = "placeholder";
					break;
				default:
					break;
			}
		}
		return super.translateAttributeName(name);
	}

	@Override
	public String getNodeName() {
		// Drops the inner-class part of a name, e.g. "Foo$Bar" becomes "Foo".
		String name = super.getNodeName();
		if (name.contains("$")) {
			name = name.split("\\$")[0];
		}
		return name;
	}

	@Override
	public void init() {
		if (init)
			return;

		// With no node nothing is filled in and the init field stays false.
		if (node == null)
			return;

		init(node.getClazz());

		String bounds = node.getBounds();
		if (bounds != null) {
			// bounds come as "[left,top][right,bottom]"
			String[] values = bounds.split("[\\[\\,\\]]");
			// Splitting "[0,10][100,60]" on brackets and commas gives "", "0", "10", "", "100",
			// "60", so indexes 1, 2, 4 and 5 hold left, top, right and bottom: x 0, y 10, width
			// 100, height 50.
			int x = Integer.parseInt(values[1]);
			int y = Integer.parseInt(values[2]);
			int width = Integer.parseInt(values[4]) - x;
			int height = Integer.parseInt(values[5]) - y;

			Rectangle rect = new Rectangle(x, y, width, height);
			setBounds(rect);

		}

		String id = node.getId();
		if (id != null && !id.isEmpty()) {
			// An id such as "pkg:id/name" is stored short as "name" under id and in full under
			// resource-id.
			String[] separate = id.split("/");
			String newId = id;
			if (separate.length > 1)
				newId = separate[1];
			String name = "id";
			if (AgentFlags.uftAddon)
				name = "identifier";

			addAttribute(name, new AttributeBuilder().name(name).value(newId).editable(false).build());

			addAttribute("resource-id", new AttributeBuilder().name("resource-id").value(id).editable(false).build());

		}

		String clazz = node.getClazz();
		if (clazz != null) {
			String name = "class";
			if (AgentFlags.uftAddon)
				name = "android_class";

			addAttribute(name, new AttributeBuilder().name(name).value(clazz).editable(false).build());
		}
		String text = node.getText();
		if (text != null && !text.isEmpty()) {
			addAttribute("text", new AttributeBuilder().name("text").value(text).editable(false).build());
		}
		String contentDesc = node.getContentDesc();
		if (contentDesc != null && !contentDesc.isEmpty()) {
			String name = "contentDescription";
			if (AgentFlags.uftAddon)
				name = "accessibilitylabel";
			addAttribute(name, new AttributeBuilder().name(name).value(contentDesc).build());

			addAttribute("content-desc", new AttributeBuilder().name("content-desc").value(contentDesc).build());

		}

		boolean enabled = node.isEnabled();
		addAttribute("enabled", new AttributeBuilder().name("enabled").value(String.valueOf(enabled)).editable(false).build());

		boolean checkable = node.isCheckable();
		addAttribute("checkable", new AttributeBuilder().name("checkable").value(String.valueOf(checkable)).editable(false).build());

		// "checked" is added only for checkable nodes, just as "focused" is added only for
		// focusable ones.
		if (checkable) {
			boolean checked = node.isChecked();
			addAttribute("checked", new AttributeBuilder().name("checked").value(String.valueOf(checked)).editable(false).build());
		}

		boolean focusable = node.isFocusable();
		addAttribute("focusable", new AttributeBuilder().name("focusable").value(String.valueOf(focusable)).editable(false).build());

		if (focusable) {
			boolean focused = node.isFocused();
			addAttribute("focused", new AttributeBuilder().name("focused").value(String.valueOf(focused)).editable(false).build());
		}

		int index = node.getIndex();
		addAttribute("index", new AttributeBuilder().name("index").value(String.valueOf(index)).editable(false).build());

		// The raw bounds string is stored as received, null when the node had none.
		addAttribute("bounds", new AttributeBuilder().name("bounds").value(bounds).editable(false).build());

		boolean hidden = !node.isVisibleToUser();
		addAttribute("hidden", new AttributeBuilder().name("hidden").value(String.valueOf(hidden)).editable(false).build());

		boolean clickable = node.isClickable();
		addAttribute("clickable", new AttributeBuilder().name("clickable").value(String.valueOf(clickable)).editable(false).build());

		boolean longClickable = node.isLongClickable();
		addAttribute("long-clickable", new AttributeBuilder().name("long-clickable").value(String.valueOf(longClickable)).editable(false).build());
		// Both spellings carry the same value.
		addAttribute("longClickable", new AttributeBuilder().name("longClickable").value(String.valueOf(longClickable)).editable(false).build());

		boolean password = node.isPassword();
		addAttribute("password", new AttributeBuilder().name("password").value(String.valueOf(password)).editable(false).build());

		boolean scrollable = node.isScrollable();
		addAttribute("scrollable", new AttributeBuilder().name("scrollable").value(String.valueOf(scrollable)).editable(false).build());

		boolean selected = node.isSelected();
		addAttribute("selected", new AttributeBuilder().name("selected").value(String.valueOf(selected)).editable(false).build());

		// top is "true" for a leaf: the child array is null or empty.
		String top = "true";

		// Each child becomes a new element with this as parent and a null id prefix; building it
		// runs its init, so the whole subtree is filled in before this node finishes.
		if (node.getChild() != null) {

			if (node.getChild().length != 0)
				top = "false";

			for (int i = 0; i < node.getChild().length; i++) {
				AndroidAutomatorNode child = node.getChild()[i];
				appendChild(new AutomatorNodeElement(this, child, true, null, visibleRect));
			}

		}
		addAttribute("top", new AttributeBuilder().name("top").value(top).editable(false).build());

		String knownClass = node.getKnownSuperClass();

		String name = "knownSuperClass";
		if (AgentFlags.uftAddon)
			name = "known_class";

		// Falls back to the node's own class when no known superclass is reported.
		if (knownClass == null)
			knownClass = clazz;

		addAttribute(name, new AttributeBuilder().name(name).value(knownClass).editable(false).build());

		if (getBounds() != null) {
			Rectangle nodeRect = new Rectangle(getBounds().x, getBounds().y, getBounds().width, getBounds().height);
			String onScreen = "false";
			// onScreen is "true" only when a visible rectangle was given and it overlaps the node;
			// without one it stays "false".
			if (visibleRect != null)
				if (visibleRect.intersects(nodeRect))
					onScreen = "true";

			// For a WebView with at least one child, this element is handed to its first child's
			// addChild.
			if (knownClass != null && knownClass.equalsIgnoreCase("android.webkit.webview") && getFirstChild() != null)
				getFirstChild().addChild(this);

			addAttribute("onScreen", new AttributeBuilder().name("onScreen").value(onScreen).editable(false).build());

			String x = "x";
			if (AgentFlags.uftAddon)
				x = "dev_x";
			addAttribute(x, new AttributeBuilder().name(x).value(String.valueOf(getBounds().x)).editable(false).build());

			String y = "y";
			if (AgentFlags.uftAddon)
				y = "dev_y";
			addAttribute(y, new AttributeBuilder().name(y).value(String.valueOf(getBounds().y)).editable(false).build());

			String width = "width";
			if (AgentFlags.uftAddon)
				width = "dev_width";
			addAttribute(width, new AttributeBuilder().name(width).value(String.valueOf(getBounds().width)).editable(false).build());
			String height = "height";
			if (AgentFlags.uftAddon)
				height = "dev_height";
			addAttribute(height, new AttributeBuilder().name(height).value(String.valueOf(getBounds().height)).editable(false).build());

		}

		// NAF is added only when true; otherwise the attribute is absent.
		if (isNaf())
			addAttribute("NAF", new AttributeBuilder().name("NAF").value("true").editable(false).build());

		String packageName = node.getPackageName();
		if (packageName != null)
			addAttribute("package", new AttributeBuilder().name("package").value(packageName).editable(false).build());

		if (AgentFlags.uftAddon) {
			// The simple class name chosen by the factory for this element is exposed as micclass.
			Class<?> mClass = TestableFactory.getMClass(this);
			addAttribute("micclass", new AttributeBuilder().name("micclass").value(mClass.getSimpleName()).editable(false).build());
		}

		init = true;

	}

	/**
	 * True for a clickable, enabled node whose text and content description are both null; an
	 * empty but non-null text does not count. The node must be non-null.
	 */
	public boolean isNaf() {
		return node.getContentDesc() == null && node.getText() == null && node.isClickable() && node.isEnabled();
	}

	/**
	 * Returns only what addChild stored, not the parent given to the constructor; null until
	 * addChild is called.
	 */
	public ViewNode getParent() {
		return parent;
	}

	/**
	 * The first node of this subtree, this one included, whose own class is android.webkit.WebView;
	 * null when there is none.
	 */
	public ViewNode getWebViewNode() {
		// Searches depth-first with an exact, case-sensitive class match, unlike the
		// case-insensitive check in init; children that are not AutomatorNodeElement are skipped.
		if (node != null && "android.webkit.WebView".equals(node.getClazz())) {
			return this;
		}
		for (ViewNode child : getChildren()) {
			ViewNode webView = child instanceof AutomatorNodeElement ? ((AutomatorNodeElement) child).getWebViewNode() : null;
			if (webView != null) {
				return webView;
			}
		}
		return null;
	}

	@Override
	public void addChild(ViewNode parent) {
		this.parent = parent;
	}

}
