/*
 * Builds one node of a UI dump tree from an AndroidAutomatorNode. init() turns the node's bounds
 * string into a Rectangle, copies the node's attributes into the inherited properties map, and
 * wraps each child node as a new AndroidNodeElement appended to this one, so building the root
 * builds the whole subtree depth-first. When AgentFlags.uftAddon is set, several attributes are
 * stored under alternate keys, and getPropertyValue translates the plain names to match, so
 * lookups by plain name work in both modes. visibleBounds is passed unchanged to every descendant
 * and is used to compute each node's onScreen value.
 */
package com.torlelin.device;

import com.torlelin.config.AgentFlags;
import com.torlelin.dump.xml.SimpleDumpNode;
import com.torlelin.device.dump.AndroidAutomatorNode;
import com.torlelin.device.dump.AttributeBuilder;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.agent.qtpaddin.TestableFactory;

import java.awt.Rectangle;

public class AndroidNodeElement extends SimpleDumpNode {
	
	private Rectangle visibleBounds;
	/**
	 * Set only at the end of init(), so any later call returns at once.
	 */
	private boolean init = false;
	private AndroidAutomatorNode node = null;

	/**
	 * Always initializes eagerly, so the constructor returns a fully populated subtree.
	 */
	public AndroidNodeElement(ViewNode context, AndroidAutomatorNode node , String nodeId, Rectangle visibleBounds) {
		this(context, node, true, nodeId, visibleBounds);
	}

	/**
	 * The init parameter shadows the field and only decides whether init() runs now.
	 */
	private AndroidNodeElement(ViewNode context, AndroidAutomatorNode node, boolean init, String nodeId, Rectangle visibleBounds) {
		super(context, nodeId);
		this.visibleBounds = visibleBounds;
		this.node = node;
		setAutomator(true);
		if (init) {
			init();
		}
	}
	
	@Override
	public String getPropertyValue(String param) {
		// Only in add-on mode, plain names are mapped to the keys init() used, for example "id" to
		// "identifier"; other names pass through unchanged.
		if (AgentFlags.uftAddon) {
			switch (param) {
			case "hint":
				param = "placeholder";
				break;
			case "id":
				param = "identifier";
				break;
			case "class":
				param = "android_class";
				break;
			case "contentDescription":
				param = "accessibilitylabel";
				break;
			}
		}
		return super.getPropertyValue(param);
	}
	
	
	

	@Override
	public String getNodeName() {
		// Strips everything from the first '$': "com.android.internal.widget.ActionBarView$c"
		// becomes "com.android.internal.widget.ActionBarView"; names without '$' are returned as
		// they are.
		String nodeName = super.getNodeName();
		if (nodeName.contains("$")) {
			nodeName = nodeName.split("\\$")[0];
		}
		return nodeName;
	}
	
	/*
	<node bounds="[0,872][720,1167]" package="com.android.chrome" 
	checkable="false" class="com.android.internal.widget.ActionBarView$c" content-desc="" 
	clickable="true" enabled="true" focusable="true" focused="false" long-clickable="true" 
	password="false" scrollable="false" selected="false" checked="false" resource-id="" index="0" text="">
	**/
	
	
	@Override
	public void init() {
		if (init) {
			return;
		}
		// Returns early while node is null, as it is until the constructor assigns it.
		if (node == null) {
			return;
		}
		init(node.getClazz());
		
		//bounds
		String boundsStr = node.getBounds();
		if (boundsStr != null) {
			// Splitting on '[', ',' and ']' turns "[0,872][720,1167]" into "", "0", "872", "",
			// "720", "1167", so indices 1, 2, 4 and 5 hold left, top, right and bottom, giving
			// width 720 and height 295.
			String[] sp = boundsStr.split("[\\[\\,\\]]");
			int x = Integer.parseInt(sp[1]);
			int y = Integer.parseInt(sp[2]);
			int right = Integer.parseInt(sp[4]);
			int buttom = Integer.parseInt(sp[5]);
			int width = right - x;
			int height = buttom - y;
			setBounds(new Rectangle(x, y, width, height));
		}
		
		//id
		String id = node.getId();
		if ((id != null) && (!id.isEmpty())) {
			String shortId = id;
			// "pkg:id/button1" gives the short id "button1"; an id without a slash is kept whole.
			String[] split = id.split("/");
			if (split.length > 1) {
				shortId = split[1];
			}
			String key = "id";
			if (AgentFlags.uftAddon) {
				key = "identifier";
			}
			// The short id goes under "id" or "identifier", and the full id under "resource-id".
			properties.put(key, new AttributeBuilder().name(key).value(shortId).editable(false).build());
			
			key = "resource-id";
			properties.put(key, new AttributeBuilder().name(key).value(id).editable(false).build());
		}
		

		//class
		String clazz = node.getClazz();
		if (clazz != null) {
			String key = "class";
			if (AgentFlags.uftAddon) {
				key = "android_class";
			}
			properties.put(key, new AttributeBuilder().name(key).value(clazz).editable(false).build());
		}
		
		//text
		String text = node.getText();
		if ((text != null) && (!text.isEmpty())) {
			String key = "text";
			properties.put(key, new AttributeBuilder().name(key).value(text).editable(false).build());
		}
		
		//content description
		String contentDesc = node.getContentDesc();
		if ((contentDesc != null) && (!contentDesc.isEmpty())) {
			String key = "contentDescription";
			if (AgentFlags.uftAddon) {
				key = "accessibilitylabel";
			}
			properties.put(key, new AttributeBuilder().name(key).value(contentDesc).build());
			
			key = "content-desc";
			// The description is stored under two keys, the second fixed regardless of the add-on
			// flag.
			properties.put(key, new AttributeBuilder().name(key).value(contentDesc).build());
		}
		
		//check if enabled
		boolean enabled = node.isEnabled();
		String key = "enabled";
		properties.put(key, new AttributeBuilder().name(key).value(String.valueOf(enabled)).editable(false).build());
		
		//check if checkable
		boolean checkable = node.isCheckable();
		key = "checkable";
		properties.put(key, new AttributeBuilder().name(key).value(String.valueOf(checkable)).editable(false).build());

		// "checked" is recorded only for checkable nodes, as "focused" is only for focusable ones.
		if (checkable) {
			//check if checked
			boolean checked = node.isChecked();
			key = "checked";
			properties.put(key, new AttributeBuilder().name(key).value(String.valueOf(checked)).editable(false).build());
		}

		//check if focusable
		boolean focusable = node.isFocusable();
		key = "focusable";
		properties.put(key, new AttributeBuilder().name(key).value(String.valueOf(focusable)).editable(false).build());
		
		if (focusable) {
			//check if focused
			boolean focused = node.isFocused();
			key = "focused";
			properties.put(key, new AttributeBuilder().name(key).value(String.valueOf(focused)).editable(false).build());
		}
		
		
		//check the index
		int index = node.getIndex();
		key = "index";
		properties.put(key, new AttributeBuilder().name(key).value(String.valueOf(index)).editable(false).build());
		
		
		//bounds
		String boundsS = "bounds";
		// Holds the raw bounds string, which is null when the node had none.
		properties.put(boundsS, new AttributeBuilder().name(boundsS).value(boundsStr).editable(false).build());
		
		// "hidden" is the inverse of the node's visible-to-user flag.
		boolean hiden = !node.isVisibleToUser();
		String hideAttr = "hidden";
		properties.put(hideAttr, new AttributeBuilder().name(hideAttr).value(String.valueOf(hiden)).editable(false).build());

		boolean clickable = node.isClickable();
		String clickAttr = "clickable";
		properties.put(clickAttr, new AttributeBuilder().name(clickAttr).value(String.valueOf(clickable)).editable(false).build());
		
		boolean longClickable = node.isLongClickable();
		String longClickAttr = "long-clickable";
		properties.put(longClickAttr, new AttributeBuilder().name(longClickAttr).value(String.valueOf(longClickable)).editable(false).build());
		// The same value is stored under both the hyphenated and the camel-case key.
		longClickAttr = "longClickable";
		properties.put(longClickAttr, new AttributeBuilder().name(longClickAttr).value(String.valueOf(longClickable)).editable(false).build());
		
		boolean isPassword = node.isPassword();
		String PasswordAttr = "password";
		properties.put(PasswordAttr, new AttributeBuilder().name(PasswordAttr).value(String.valueOf(isPassword)).editable(false).build());
		
		boolean isScrollable = node.isScrollable();
		String scrollableAttr = "scrollable";
		properties.put(scrollableAttr, new AttributeBuilder().name(scrollableAttr).value(String.valueOf(isScrollable)).editable(false).build());
		
		boolean selected = node.isSelected();
		String selectedAttr = "selected";
		properties.put(selectedAttr, new AttributeBuilder().name(selectedAttr).value(String.valueOf(selected)).editable(false).build());

		
		String top = "true";

		// "top" is "true" for a leaf: the child array is null or empty.
		if (node.getChild() != null) {
			if (node.getChild().length != 0) {
				top = "false";
			}
			// Each child is built with a null node id and the same visibleBounds, and its
			// constructor initializes it before it is appended.
			for (int i = 0; i < node.getChild().length ; i++) {
				AndroidAutomatorNode android = node.getChild()[i];
				appendChild(new AndroidNodeElement(this, android, true, null, visibleBounds));
			}
		}

		String au = "top";
		properties.put(au, new AttributeBuilder().name(au).value(top).editable(false).build());
		
		// onScreen is "true" only when visibleBounds is set and intersects this node's bounds; the
		// variable top is reused to hold it.
		Rectangle rect = getBounds();
		if (rect != null) {
			Rectangle r = new Rectangle(rect.x, rect.y, rect.width, rect.height);
			top = "false";
			if ((visibleBounds != null) && (visibleBounds.intersects(r))) {
				top = "true";
			}
			au = "onScreen";
			properties.put(au, new AttributeBuilder().name(au).value(top).editable(false).build());

			// Position and size keys get a "dev_" prefix in add-on mode, so "x" becomes "dev_x".
			au = "x";
			if (AgentFlags.uftAddon) {
				au = "dev_x";
			}
			properties.put(au, new AttributeBuilder().name(au).value(String.valueOf(rect.x)).editable(false).build());
			au = "y";
			if (AgentFlags.uftAddon) {
				au = "dev_y";
			}
			properties.put(au, new AttributeBuilder().name(au).value(String.valueOf(rect.y)).editable(false).build());
			au = "width";
			if (AgentFlags.uftAddon) {
				au = "dev_width";
			}

			properties.put(au, new AttributeBuilder().name(au).value(String.valueOf(rect.width)).editable(false).build());
			au = "height";
			if (AgentFlags.uftAddon) {
				au = "dev_height";
			}
			properties.put(au, new AttributeBuilder().name(au).value(String.valueOf(rect.height)).editable(false).build());
		}		

		if (isNaf()) {
			properties.put("NAF", new AttributeBuilder().name("NAF").value("true").editable(false).build());
		}
		
		String packageS = node.getPackageName();
		if (packageS != null) {
			String packageStr = "package";
			properties.put(packageStr, new AttributeBuilder().name(packageStr).value(packageS).editable(false).build());			
		}
		
		// add knownSuperClass, falling back to the class when no known super class exists
		String superClass = node.getKnownSuperClass();
		String superAUTAttr = "knownSuperClass";
		if (AgentFlags.uftAddon) {
			superAUTAttr = "known_class";
		}
		if (superClass != null) {
			properties.put(superAUTAttr, new AttributeBuilder().name(superAUTAttr).value(superClass).editable(false).build());
		} else {
			// Falls back to the class name, which can itself be null.
			properties.put(superAUTAttr, new AttributeBuilder().name(superAUTAttr).value(clazz).editable(false).build());
		}
			
		//set the micclass for studio
		if (AgentFlags.uftAddon) {
			String micclass = "micclass";
			properties.put(micclass, new AttributeBuilder().name(micclass).value(TestableFactory.getMClass(this).getSimpleName()).editable(false).build());
		}
		// Set last, after all properties and children have been added.
		init = true;
	}


	/**
	 * A node counts as NAF when it is clickable and enabled yet has neither text nor a content
	 * description; empty strings are not null, so they do not count as missing.
	 */
	public boolean isNaf() {
		return ((node.getContentDesc() == null) && (node.getText() == null) && (node.isClickable()) && (node.isEnabled()));
	}

}
