/*
 * Wraps one element of a web page dump shown inside a web view and turns its raw dump fields into
 * named properties. The public constructor starts at the host view's root element, and init
 * recursively builds a child for every nested dump element, so one call creates the whole DOM
 * subtree. Rectangles are converted to device coordinates through the host view's transformer, and
 * several property keys switch to alternative names when AgentFlags.uftAddon is set. perform then
 * runs JavaScript on the device that finds the element by tag and dump location.
 */
package com.torlelin.device;

import com.torlelin.config.AgentFlags;
import com.torlelin.elements.base.BaseDumpElement;
import com.torlelin.device.dump.DumpProperty;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.device.dump.PropertyBuilder;
import com.torlelin.image.ElementOperation;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpElement;
import com.torlelin.image.agent.android.adb.screen.ui.WebViewDumpNode;
import imagestudio.model.AppSettings;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.utils.JSResult;

import java.awt.Rectangle;
import java.util.Map;

import org.apache.log4j.Logger;

public class HybridWebDomElement extends BaseDumpElement
{
	/**
	 * Web view node that owns this DOM; its transformer maps dump coordinates to device
	 * coordinates, and its web view element is the script target in perform.
	 */
	private WebViewDumpNode hostView;
	private WebDumpElement dumpElement;
	/**
	 * Set only when the dump gives a non-zero span rectangle, in device coordinates; otherwise it
	 * stays null and clipped stays false.
	 */
	private Rectangle clipRect;
    private boolean clipped = false;

	private static Logger log = Logger
			.getLogger(HybridWebDomElement.class);

	public HybridWebDomElement(ViewNode parent, WebViewDumpNode hostView, String id) {
		this(parent, hostView, hostView.getRootElement(),true, id);
	}
	
	private HybridWebDomElement(ViewNode parent, WebViewDumpNode hostView, WebDumpElement dumpElement, boolean initialize, String id) {
        super(parent,id);
		this.hostView = hostView;
		this.dumpElement = dumpElement;

        if (initialize)
        {
            init();
        }
	}

	@Override
	public String getPropertyValue(String propertyName) {
		// With the add-on flag, callers may still ask for nodeName or id; these are mapped to
		// html_tag and html_id, the keys init stores under that flag.
		if (AgentFlags.uftAddon) {
			switch (propertyName) {
			case "nodeName":
				propertyName = "html_tag";
				break;
			case "id":
				propertyName = "html_id";
				break;
			}
		}
		if(attributes.containsKey(propertyName)){			
            return attributes.get(propertyName).getValue();
		}
		return null;
	}

	@Override
	public void init() {
		// Guards against a second build, which would add the children again and re-attach this
		// node to its parent.
		if (init)
		{
			return;
		}
		setInitializing(true);

		// The span rectangle is used as a clip only when both its width and height are non-zero.
		if (dumpElement != null
				&& dumpElement.SpanRect1Height != 0.0&&
                dumpElement.SpanRect1Width != 0.0) {
			Rectangle rect = hostView.getTransformer().toDeviceRect(
					new Rectangle((int) dumpElement.SpanRect1Left,
								(int) dumpElement.SpanRect1Top,
								(int) dumpElement.SpanRect1Width,
								(int) dumpElement.SpanRect1Height));
			clipped = true;
			clipRect = rect;
		}

		// dumpRect keeps the raw dump coordinates that perform sends to the script, while
		// deviceRect holds the transformed ones reported as the x, y, width and height properties.
		dumpRect = new Rectangle((int) dumpElement.x, (int) dumpElement.y, (int) dumpElement.w, (int) dumpElement.h);
		deviceRect = hostView.getTransformer().toDeviceRect(
				new Rectangle((int) dumpElement.x, (int) dumpElement.y,
                    (int) dumpElement.w, (int) dumpElement.h));
		// Suffix such as ";__iframe_id=f1;" for an element inside an iframe with id f1, or empty;
		// it is appended to most identifying values so equal values in different frames stay
		// distinct.
		String locationStr = getIframeLocator(dumpElement);
		String nodeNameKey = AgentFlags.uftAddon ? "html_tag" : "nodeName";
		if (dumpElement.nN!=null) {
			attributes.put(nodeNameKey,new PropertyBuilder().name(nodeNameKey).value(dumpElement.nN).identifying(false).build());
        }
        else
        {
			// A dump element without a node name is treated as the document itself.
			attributes.put(nodeNameKey,new PropertyBuilder().name(nodeNameKey).value("document").identifying(false).build());
        }
		String idKey = AgentFlags.uftAddon ? "html_id" : "id";
		if (dumpElement.id != null && !dumpElement.id.isEmpty()) {
			attributes.put(idKey,new PropertyBuilder().name(idKey).value(dumpElement.id+locationStr).build());
		}
		if (dumpElement.name != null && !dumpElement.name.isEmpty()) {
			attributes.put("name",new PropertyBuilder().name("name").value(dumpElement.name+locationStr).build());
		}
		if(dumpElement.anchor!=null&&!dumpElement.anchor.isEmpty()){
			attributes.put("href",new PropertyBuilder().name("href").value(dumpElement.anchor).build());
		}
		// disabled and checked are copied only when exactly "true" or "false"; focused is copied
		// only when "true".
		if ("true".equals(dumpElement.disabled) || "false".equals(dumpElement.disabled)) {
			attributes.put("disabled",new PropertyBuilder().name("disabled").value(dumpElement.disabled).build());
		}
		if ("true".equals(dumpElement.checked) || "false".equals(dumpElement.checked)) {
			attributes.put("checked",new PropertyBuilder().name("checked").value(dumpElement.checked).build());
		}
		if ("true".equals(dumpElement.focused)) {
			attributes.put("focused",new PropertyBuilder().name("focused").value("true").identifying(false).build());
		}
		if (dumpElement.text != null && !dumpElement.text.isEmpty()) {
			attributes.put("text",new PropertyBuilder().name("text").value(dumpElement.text+locationStr).build());
		}
		if (dumpElement.placeholder != null && !dumpElement.placeholder.isEmpty()) {
			attributes.put("placeholder",new PropertyBuilder().name("placeholder").value(dumpElement.placeholder+locationStr).build());
		}
		if (dumpElement.alt != null && !dumpElement.alt.isEmpty()) {
			attributes.put("alt",new PropertyBuilder().name("alt").value(dumpElement.alt+locationStr).build());
		}
		if (dumpElement.elementType != null && !dumpElement.elementType.isEmpty()) {
			attributes.put("type",new PropertyBuilder().name("type").value(dumpElement.elementType+locationStr).build());
		}
		// The iframe attributes take the second element of the array that
		// HybridWebElement.createIFrameLocatorValue builds from the suffix.
		if (!locationStr.equals("") && locationStr.contains("iframe_id")) {
			attributes.put("iframeId",new PropertyBuilder().name("iframeId").value(HybridWebElement.createIFrameLocatorValue(locationStr)[1]).build());
		}
		if (!locationStr.equals("") && locationStr.contains("iframe_name")) {
			attributes.put("iframeName",new PropertyBuilder().name("iframeName").value(HybridWebElement.createIFrameLocatorValue(locationStr)[1]).build());
		}
		if (dumpElement.value != null && !dumpElement.value.isEmpty()) {
			attributes.put("value", new PropertyBuilder().name("value").value(dumpElement.value+locationStr).identifying(false).build());
        }
		if (dumpElement.cN != null && !dumpElement.cN.isEmpty()) {
            // Class names become a CSS selector: tag "div" with class " btn big " gives
            // "div.btn.big".
            String cssStr = dumpElement.nN + "." + dumpElement.cN.trim().replace(' ', '.');
			attributes.put("css",new PropertyBuilder().name("css").value(cssStr+locationStr).build());
            attributes.put("class", new PropertyBuilder().name("class").value(dumpElement.cN).identifying(false).build());
        }
        // The css key may be written up to three times and the last rule that applies wins: an
        // image source beats a link, which beats the plain class selector.
        if (dumpElement.anchor  != null && !dumpElement.anchor.isEmpty()) {
            String cssName = dumpElement.nN;
            if(dumpElement.cN != null && !dumpElement.cN.trim().isEmpty())
            {
                cssName += "." + dumpElement.cN.trim().replace(' ', '.');
            }
            // Single quotes are escaped with a backslash so the value fits in the quoted attribute
            // selector: tag "a", class "nav" and href "it's" give "a.nav[href='it\'s']".
            String cssStr =cssName+"[href='"+dumpElement.anchor.replaceAll("'", "\\\\'")+"']";

			attributes.put("css",new PropertyBuilder().name("css").value(cssStr+locationStr).build());
        }
        if(dumpElement.img != null && !dumpElement.img.trim().isEmpty())
        {
            String cssName = dumpElement.nN;
            if(dumpElement.cN != null && !dumpElement.cN.trim().isEmpty())
            {
                cssName += "." + dumpElement.cN.trim().replace(' ', '.');
            }
            String cssStr = cssName + "[src='"+dumpElement.img.replaceAll("'", "\\\\'") + "']";
            attributes.put("css", new PropertyBuilder().name("css").value(cssStr+locationStr).build());
        }
		// A value of -1 means the count is absent, so no property is added.
		if (dumpElement.cols != -1) {
			attributes.put("cols", new PropertyBuilder().name("cols").value(""+dumpElement.cols).identifying(false).build());
		}
		if (dumpElement.rows != -1) {
			attributes.put("rows",new PropertyBuilder().name("rows").value(""+dumpElement.rows).identifying(false).build());
		}
		if (dumpElement.column_names != null) {
			attributes.put("column_names",new PropertyBuilder().name("column_names").value(dumpElement.column_names).identifying(false).build());
		}
		// Extra dump attributes are stored as non-identifying properties and replace any earlier
		// key of the same name, while the coordinates and hidden written below replace them in
		// turn.
		if (dumpElement.additionalAttributes != null){
			for (Map.Entry<String, String> entry: dumpElement.additionalAttributes.entrySet()){
				DumpProperty apropety = new PropertyBuilder().name(entry.getKey()).value(entry.getValue()).identifying(false).build();

				attributes.put(entry.getKey(), apropety);
			}				
		}
		String dev_xKey = AgentFlags.uftAddon ? "dev_x" : "x";
		attributes.put(dev_xKey,new PropertyBuilder().name(dev_xKey).value(String.valueOf(deviceRect.x)).identifying(false).build());
		String dev_yKey = AgentFlags.uftAddon ? "dev_y" : "y";
		attributes.put(dev_yKey,new PropertyBuilder().name(dev_yKey).value(String.valueOf(deviceRect.y)).identifying(false).build());
		String dev_wKey = AgentFlags.uftAddon ? "dev_width" : "width";
		attributes.put(dev_wKey,new PropertyBuilder().name(dev_wKey).value(String.valueOf(deviceRect.width)).identifying(false).build());
		String dev_hKey = AgentFlags.uftAddon ? "dev_height" : "height";
		attributes.put(dev_hKey,new PropertyBuilder().name(dev_hKey).value(String.valueOf(deviceRect.height)).identifying(false).build());

		if (dumpElement.hid != null) {
			attributes.put("hidden",new PropertyBuilder().name("hidden").value((dumpElement.hid+locationStr)).build());
		}

		if (AppSettings.getInstance().isEnabled(ProjectProperty.INCLUDE_WEB_PARENTHIDDEN)){
			String parentHiddenKey="parentHidden";
			if (parent != null){
				// hidden values carry the iframe suffix, hence startsWith("true"); a parent that
				// is hidden, or itself has parentHidden, marks this element, and because children
				// are built after the parent's properties the flag passes down the whole subtree.
				if ((parent.getPropertyValue("hidden")!= null && parent.getPropertyValue("hidden").startsWith("true")) || (parent.getPropertyValue(parentHiddenKey)!= null && parent.getPropertyValue(parentHiddenKey).startsWith("true"))){
					DumpProperty apropety = new PropertyBuilder().name(parentHiddenKey).value("true").identifying(false).build();

					attributes.put(parentHiddenKey, apropety);
				}
			}
		}


		// Each child is built at once with initialize true, so the recursion covers the full
		// subtree; the inherited isDuplicate check decides which children are kept.
		for (WebDumpElement ch : dumpElement.getChildren()) {
			HybridWebDomElement child = new HybridWebDomElement(this,hostView, ch, true,null);
            if (!isDuplicate(child))
            {
                children.add(child);
            }
		}

        // add ourself to the parent, unless the parent is a web element itself
        if (parent != null && !(parent instanceof HybridWebDomElement))
        {
            parent.addChild(this);
        }

		init = true;
	}

	/**
	 * Removes the iframe suffix from a property value of a web context node, giving the value as
	 * seen inside its frame; ctx must be a HybridWebDomElement whenever isWeb returns true, or the
	 * cast throws ClassCastException.
	 */
	public static String getValueWithoutFrame(DumpProperty p, ViewNode ctx) {
		String ans = p != null ? p.getValue() : null;
		if (ans != null){
			if(ctx.isWeb()){
				ans = ans.replace(getIframeLocator(((HybridWebDomElement) ctx).dumpElement) ,"");
			}
		}
		return ans;
	}

	private static String getIframeLocator(WebDumpElement wel) {
		String locStr = "";
		if (wel.parentIframeId != null && !wel.parentIframeId.isEmpty()) {
			locStr = ";__iframe_id=" + wel.parentIframeId+";";
		} else if (wel.parentIframeName != null && !wel.parentIframeName.isEmpty()) {
			locStr = ";__iframe_name=" + wel.parentIframeName+";";
		}
		return locStr;
	}

	public OperationResult perform(Device device, ElementOperation operation, String... params) {
		// The locator is the raw dump rectangle as "x,y,width,height", for example "10,20,100,30";
		// the tag falls back to "*" when no node name property exists.
		String location = ""+dumpRect.x+","+dumpRect.y+","+dumpRect.width+","+dumpRect.height;
		String property = getPropertyValue(AgentFlags.uftAddon ? "html_tag" : "nodeName") == null ? "*" : getPropertyValue(AgentFlags.uftAddon ? "html_tag" : "nodeName");
		boolean isError = false;
		StringBuffer script;
		switch (operation) {
		case WEB_CLICK:
			script =  HybridWebElement.initScript(device, property, "cssAndLocation", "clickEvent", location, 0, null, 0, 0, device.isChrome());
			break;
		// Both visibility cases call getLocation on a temporary HybridWebElement and return a null
		// result without running a script here.
		case MAKE_VISIBLE:
			HybridWebElement temp = new HybridWebElement(device,"cssAndLocation",location,0,getHostView().getWebViewElement(),false);
			temp.setChrome(device.isChrome());
			temp.getLocation();
			return new OperationResult(null, isError);
		case FORCE_MAKE_VISIBLE:
			temp = new HybridWebElement(device,"cssAndLocationForced",location,0,getHostView().getWebViewElement(),false);
			temp.setChrome(device.isChrome());
			temp.getLocation();
			return new OperationResult(null, isError);
		case WEB_SELECT:
			// Select, getProperty and sendText need params[0], and setProperty also needs
			// params[1]; fewer arguments throw ArrayIndexOutOfBoundsException.
			script =  HybridWebElement.initScript(device, property, "cssAndLocation", "select", location, 0, params[0], 0, 0, device.isChrome());
			break;
		case SET_PROPERTY:
			script = HybridWebElement.initScript(device, property, "cssAndLocation", "setProperty", location, 0, params[0], 0, 0, device.isChrome(),params[1]);
			break;
		case GET_PROPERTY:
			script =  HybridWebElement.initScript(device, property, "cssAndLocation", "getProperty", location, 0, params[0], device.isChrome());
			break;
		case SEND_TEXT:
			// Both {enter} and {ENTER} become a newline before the text is sent.
			String txt = params[0].replaceAll("\\{enter\\}","\n").replaceAll("\\{ENTER\\}","\n");
			script =  HybridWebElement.initScript(device, dumpElement.nN, "cssAndLocation", "sendText", location, 0, txt, device.isChrome());
			break;
		default: throw new RuntimeException("Operation " + operation + " is not supported");
		}

		JSResult jres = JSResult.createJSResult(device.runScript(getHostView().getWebViewElement(),
				0, script.toString(),
				10000L));

		// Failures are logged only when they carry a non-empty message; the result's error flag is
		// the negation of success.
		if (!jres.isSucceed() && !"".equals(jres.getMessage()))
		{
			log.info(jres.getMessage());
		}
		return new OperationResult(jres.getResult(), !jres.isSucceed());
	}

	public WebViewDumpNode getHostView() {
		return hostView;
	}

    @Override
    public boolean isClipped() {
        return clipped;
    }

    @Override
    public Rectangle getClipRect() {
        return clipRect;
    }
}
