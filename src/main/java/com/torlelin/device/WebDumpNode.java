/*
 * Builds one node of a UI tree from a web dump element, with each child element becoming a nested
 * node. Construction runs init, which converts the element's rectangle using the web view's scale
 * and origin, fills the inherited property map with locator attributes, recursively builds child
 * nodes, and then locks the node. getPropertyValue reads that map, and valueWithoutIframe strips
 * the iframe suffix that init appends to many values. executeOperation turns the node's raw dump
 * rectangle and tag into a script through HybridWebElement, runs it with the device against the
 * web view element, and wraps the JSResult.
 */
package com.torlelin.device;

import com.torlelin.image.OperationResult;
import com.torlelin.image.ElementOperation;
import com.torlelin.image.agent.android.adb.screen.ui.WebDump;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpElement;
import com.torlelin.image.tree.NodeAttribute;
import com.torlelin.image.tree.UiNode;
import com.torlelin.utils.JSResult;

import com.torlelin.config.AgentFlags;

import java.awt.Rectangle;
import java.util.Map;

import org.apache.log4j.Logger;

public class WebDumpNode extends DeviceUiNode {
	public WebDump webView;
	private static Logger log = Logger.getLogger(WebDumpNode.class);
	private WebDumpElement dumpElement;

	/**
	 * Delegates to the private constructor, so the whole subtree below this element is built and
	 * locked as soon as the node exists.
	 */
	public WebDumpNode(UiNode parent, WebDump webView, WebDumpElement dumpElement, String path) {
		this(parent, webView, dumpElement, true, null);
	}

	private WebDumpNode(UiNode parent, WebDump webView, WebDumpElement dumpElement,
			        boolean ignorePath, String path) {
		super(parent, path);
		this.webView = webView;
		this.dumpElement = dumpElement;
		init();
	}

	@Override
	public final String getPropertyValue(String nm) {
		// With the addon flag set, init stores the tag and id under "html_tag" and "html_id", so
		// the generic names are mapped onto those keys and callers can use either form.
		if(AgentFlags.uftAddon){
			switch (nm){
				case "nodeName":
					nm = "html_tag";
					break;
				case "id":
					nm = "html_id";
					break;
			}
		}
		// Attributes that init skipped, such as empty ids or names, are absent from the map, so
		// their lookup yields null.
		if (properties.containsKey(nm)) {
			NodeAttribute attr = properties.get(nm);
			return attr.value;
		} else {
			return null;
		}
	}

	@Override
	public final void init() {
		// Once the node is locked, repeated calls do nothing, so properties and children are never
		// added twice.
		if (locked) return;
		setWeb(true);

        // Convert the element rectangle from web view coordinates to device coordinates.
        int w = (int) (dumpElement.w / webView.scale);
        // Example: scale 2, originX 40, x 100, w 300 gives posx 40 + 50 = 90 and w 150; each
        // division is truncated by the int cast.
        int h = (int) (dumpElement.h / webView.scale);
        int posx = webView.originX
                + (int) (dumpElement.x / webView.scale);
        int posy = webView.originY
                + (int) (dumpElement.y / webView.scale);
        // deviceBounds keeps the unscaled dump values, and executeOperation sends these to the
        // script as the location, while bounds holds the converted rectangle used for the position
        // properties.
        deviceBounds = new Rectangle((int)dumpElement.x, (int)dumpElement.y, (int)dumpElement.w, (int)dumpElement.h );
		bounds = new Rectangle( posx, posy, w, h);
        // The suffix is empty outside an iframe; inside one it is appended to id, name, text and
        // other values so that identical elements in different frames get distinct values.
        String iFramePref = iframePrefix(dumpElement);
        String nodeNameTitle = "nodeName";
		if(AgentFlags.uftAddon){
			nodeNameTitle = "html_tag";
		}
        // A null tag falls back to "document".
        if(dumpElement.nN != null){
            properties.put(nodeNameTitle, new NodeAttribute(nodeNameTitle, dumpElement.nN, false));
        }else{
            properties.put(nodeNameTitle, new NodeAttribute(nodeNameTitle, "document", false));
        }
		String idTitle ="id";
		if(AgentFlags.uftAddon){
			idTitle = "html_id";
		}
		if (dumpElement.id != null && !dumpElement.id.isEmpty()) {
					properties.put(idTitle, new NodeAttribute(
                        idTitle, dumpElement.id + iFramePref, true));
		}
		if (dumpElement.name != null && !dumpElement.name.isEmpty()) {
            properties.put("name", new NodeAttribute(
					"name", dumpElement.name + iFramePref, true));
		}
		if (dumpElement.anchor != null && !dumpElement.anchor.isEmpty()) {
            // The href is stored without the iframe suffix, unlike id and name.
            properties.put("href", new NodeAttribute("href", dumpElement.anchor, true));
		}
		// Only the exact strings "true" or "false" are recorded; null or any other value leaves
		// the attribute out, and focused is recorded only when true.
		if ("true".equals(dumpElement.disabled) || "false".equals(dumpElement.disabled)) {
            properties.put("disabled", new NodeAttribute("disabled", dumpElement.disabled));
		}
		if ("true".equals(dumpElement.checked) || "false".equals(dumpElement.checked)) {
            properties.put("checked", new NodeAttribute("checked", dumpElement.checked));
		}
		if ("true".equals(dumpElement.focused)) {
            properties.put("focused", new NodeAttribute("focused", "true", false));
		}
		if (dumpElement.text != null && !dumpElement.text.isEmpty()) {
			properties.put("text", new NodeAttribute(
					"text", dumpElement.text + iFramePref, true));
		}
		if (dumpElement.placeholder != null && !dumpElement.placeholder.isEmpty()) {
			properties.put("placeholder", new NodeAttribute(
					"placeholder", dumpElement.placeholder + iFramePref, true));
		}
		if (dumpElement.alt != null && !dumpElement.alt.isEmpty()) {
			properties.put("alt", new NodeAttribute(
					"alt", dumpElement.alt + iFramePref, true));
		}
		if (dumpElement.elementType != null && !dumpElement.elementType.isEmpty()) {
			properties.put("type", new NodeAttribute(
					"type", dumpElement.elementType+ iFramePref, true));
		}
		// iframePrefix produces either the id form or the name form, so at most one of iframeId or
		// iframeName is normally set, taken from the second entry HybridWebElement returns.
		if (!iFramePref.equals("") && iFramePref.contains("iframe_id")) {
			properties.put("iframeId",
                                        new NodeAttribute("iframeId", HybridWebElement.createIFrameLocatorValue(iFramePref)[1],
									true));
		}
		if (!iFramePref.equals("") && iFramePref.contains("iframe_name")) {
			properties.put("iframeName", new NodeAttribute("iframeName", HybridWebElement.createIFrameLocatorValue(iFramePref)[1],
									true));
		}
		if (dumpElement.value != null && !dumpElement.value.isEmpty()) {
			properties.put("value", new NodeAttribute(
					"value", dumpElement.value + iFramePref, false));
		}
		// Example: tag "div" and classes " btn big " give css "div.btn.big"; the class attribute
		// keeps the raw string.
		if (dumpElement.cN != null && !dumpElement.cN.isEmpty()) {
			String css = dumpElement.nN + "."
					+ dumpElement.cN.trim().replace(' ', '.');
			properties.put("css", new NodeAttribute(
					"css", css + iFramePref, true, false));
            properties.put("class", new NodeAttribute("class", dumpElement.cN,
					false, true));
		}
		// This css replaces the class-only one when an anchor exists. Example: tag "a", class
		// "btn", anchor "x'y" gives a.btn[href='x\'y'], because each quote is escaped with a
		// backslash.
		if (dumpElement.anchor != null && !dumpElement.anchor.isEmpty()) {
			String css = dumpElement.nN;
			if (dumpElement.cN != null && !dumpElement.cN.trim().isEmpty()) {
				css += "."+dumpElement.cN.trim().replace(' ', '.');
			}
			css+= "[href='" + dumpElement.anchor.replaceAll("'", "\\\\'") + "']";
			properties.put("css", new NodeAttribute(
					"css", css + iFramePref, true, false));
		}
		// Put last, so an image source overrides both earlier css values; the order of these
		// blocks decides which css wins.
		if (dumpElement.img != null && !dumpElement.img.trim().isEmpty()) {
			String css = dumpElement.nN;
			if (dumpElement.cN != null && !dumpElement.cN.trim().isEmpty()) {
				css += "."+dumpElement.cN.trim().replace(' ', '.');
			}css+="[src='"+dumpElement.img.replaceAll("'", "\\\\'")+"']";
			properties.put("css", new NodeAttribute("css", css + iFramePref, true));
		}
		// -1 marks an absent column or row count.
		if(dumpElement.cols != -1){
			properties.put("cols", new NodeAttribute("cols", dumpElement.cols+"", false));
		}
		if(dumpElement.rows != -1){
			properties.put("rows", new NodeAttribute("rows", dumpElement.rows+"", false));
		}
		if(dumpElement.column_names != null){
			properties.put("column_names", new NodeAttribute("column_names", dumpElement.column_names, false));
		}
		// Additional attributes are written after the computed ones and so replace any with the
		// same key, but the position properties below are written later still and win over them.
		if(dumpElement.additionalAttributes != null){
			for(Map.Entry<String, String> entry : dumpElement.additionalAttributes.entrySet())
			{
				NodeAttribute nodeAttr = new NodeAttribute(entry.getKey(), entry.getValue(), false);
				properties.put(entry.getKey(), nodeAttr);
			}
		}
		// Position properties come from the converted bounds, under different names when the addon
		// flag is set.
		String device_x = "x";
		String device_y = "y";
		String device_width = "width";
		String device_height = "height";
		if(AgentFlags.uftAddon){
			device_x = "dev_x";
			device_y = "dev_y";
			device_width = "dev_width";
			device_height = "dev_height";
		}
		properties.put(device_x, new NodeAttribute(
			device_x, String.valueOf( this.bounds.x), false));
		properties.put(device_y, new NodeAttribute(
			device_y, String.valueOf( this.bounds.y), false));
		properties.put(device_width, new NodeAttribute(
			device_width, String.valueOf(this.bounds.width), false));
		properties.put(device_height, new NodeAttribute(
			device_height, String.valueOf(this.bounds.height), false));
		// hidden is always stored, as the string form of hid plus the iframe suffix.
		properties.put("hidden", new NodeAttribute(
				"hidden", dumpElement.hid + iFramePref, true));

		// Each child runs its own init in its constructor; because its parent is a WebDumpNode it
		// skips addChild, so this list is where children are attached.
		for (WebDumpElement child : dumpElement.getChildren()) {
			this.children.add(new WebDumpNode(this, this.webView, child, null));
		}
		// Only a parent outside the web dump tree is told about this node, which links the root of
		// the web subtree into the enclosing tree.
		if (parent != null && !(parent instanceof WebDumpNode)) {
            parent.addChild(this);
		}
		// Locking last means a failure earlier in init leaves the node unlocked.
		locked = true;
	}

	/**
	 * Returns null for a null attribute; the suffix is removed only for encoded nodes, which the
	 * cast requires to be WebDumpNodes. Example: "login;__iframe_id=f1;" becomes "login", and an
	 * empty suffix leaves the value unchanged.
	 */
	public static String valueWithoutIframe(NodeAttribute attr, UiNode node) {
        String value = null;
        if (attr != null) {
            value = attr.value;
        }
        if (value != null && node.isEncoded()) {
            WebDumpNode wdn = (WebDumpNode) node;
            String iframePref = iframePrefix(wdn.dumpElement);
            return value.replace(iframePref, "");
        }
        return value;
    }

	/**
	 * A parent iframe id takes priority over its name; with neither, the suffix is empty.
	 */
	private static String iframePrefix(WebDumpElement dumpElement) {
		String iFramePref = "";

		if (dumpElement.parentIframeId != null && !dumpElement.parentIframeId.isEmpty()) {
            iFramePref = ";__iframe_id=" + dumpElement.parentIframeId + ";";
		}
		else if (dumpElement.parentIframeName != null && !dumpElement.parentIframeName.isEmpty()) {
            iFramePref = ";__iframe_name=" + dumpElement.parentIframeName + ";";
		}
		return iFramePref;
	}

	/**
	 * params must hold one value for SEND_TEXT, GET_PROPERTY and WEB_SELECT and two for
	 * SET_PROPERTY, or indexing them throws.
	 */
	public final OperationResult executeOperation(AbstractDevice device, ElementOperation operationType, String... params) {
		// The location is the raw dump rectangle as "x,y,width,height", for example
		// "100,200,300,40".
		String location = this.deviceBounds.x + "," +
		this.deviceBounds.y + "," +
		this.deviceBounds.width + "," +
		this.deviceBounds.height;
		// Falls back to "*" when no tag is stored.
		String nodeName = (getPropertyValue(AgentFlags.uftAddon?"html_tag":"nodeName") == null) ? "*"
						: getPropertyValue(AgentFlags.uftAddon?"html_tag":"nodeName");
		JSResult result = null;

		StringBuffer elementScript;
		switch (operationType) {
			case SEND_TEXT:
				// Both {enter} and {ENTER} become newlines; other casings are sent as typed. This
				// case passes the raw tag, not the "*" fallback.
				String text = params[0].replaceAll("\\{enter\\}", "\n").replaceAll("\\{ENTER\\}", "\n");
				elementScript = HybridWebElement.initScript(device, dumpElement.nN,
							"cssAndLocation", "sendText", location, 0, text, device.isChrome());
				break;

		case GET_PROPERTY:
			elementScript = HybridWebElement.initScript(device, nodeName,
							"cssAndLocation", "getProperty", location, 0,
							params[0], device.isChrome());
			break;

		case SET_PROPERTY:
			elementScript = HybridWebElement
					.initScript(device, nodeName, "cssAndLocation",
							"setProperty", location, 0, params[0], 0, 0,
							device.isChrome(), params[1]);
			break;

		case WEB_SELECT:
			elementScript = HybridWebElement
					.initScript(device, nodeName, "cssAndLocation",
							"select", location, 0, params[0], 0, 0,
							device.isChrome());
			break;

		case WEB_CLICK:
			elementScript = HybridWebElement
					.initScript(device, nodeName, "cssAndLocation",
							"clickEvent", location, 0, null, 0, 0,
							device.isChrome());
			break;
                        
                // Returns early without running a script, after asking a HybridWebElement for the
                // element's location; the returned result carries no value.
                case MAKE_VISIBLE:
                        HybridWebElement hybridElement = new HybridWebElement(device, "cssAndLocation", location, 0, webView.webViewElement, false);
                        hybridElement.setChrome(device.isChrome());
                        hybridElement.getLocation();
                        return new OperationResult(null, false);
			
		// Every other operation type is rejected with a RuntimeException.
		default:
			throw new RuntimeException("Operation " + operationType
					+ " is not supported");
		}
		// The script is run through the device against the web view element, with 10000 passed as
		// the final argument.
		String actionResp = device
        .getElementText(webView.webViewElement, 0,
        elementScript.toString(), 10000);
        result = JSResult.createJSResult(actionResp);
        // A failure is logged only when its message is non-empty.
        if (!result.isSucceed() && !"".equals(result.getMessage())) {
            log.info(result.getMessage());
        }
        // The flag passed is true exactly when the script reported failure.
        return new OperationResult(result.getResult(), !result.isSucceed());
	}
}
