/*
 * Turns one element of a web view dump, and recursively its children, into dump-tree nodes. init
 * converts the element's raw rectangle into local coordinates through the loader's bridge and
 * stores HTML attributes as node properties. Attribute names depend on AgentFlags.uftAddon, and
 * resolveAttributeName applies the same mapping on lookup. Values that can repeat across frames
 * carry an iframe suffix, which getValueWithoutIframe strips again. performOperation builds a
 * script through HybridWebElement from the node's visible bounds and runs it in the web view with
 * a ten-second timeout.
 */
package com.torlelin.device;

import com.torlelin.config.AgentFlags;
import com.torlelin.device.dump.AttributeBuilder;
import com.torlelin.device.dump.DumpAttribute;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.dump.xml.SimpleDumpNode;
import com.torlelin.image.ElementOperation;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpElement;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpLoader;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.utils.JSResult;

import java.awt.Rectangle;
import java.util.Map;

import org.apache.log4j.Logger;

public class WebElementNode extends SimpleDumpNode {
	private final static Logger log = Logger.getLogger(WebElementNode.class);

	/**
	 * hasSpanRect and spanRect are set only when the element reports a span with nonzero width and
	 * height.
	 */
	private boolean hasSpanRect = false;
	private Rectangle spanRect;
	
	private WebDumpLoader webViewElement;
	private WebDumpElement dumpElement;
	/**
	 * Guards init so repeated calls add no duplicate properties or children.
	 */
	private boolean init = false;

	public WebElementNode(ViewNode parent, WebDumpLoader webViewElement, String template) {
		// The public constructor always starts from the loader's root element.
		this(parent, webViewElement, webViewElement.getRootElement(), true, template);
	}

	private WebElementNode(ViewNode parent, WebDumpLoader webViewElement, WebDumpElement element, boolean initReq, String template) {
		super(parent, template);
		this.webViewElement = webViewElement;
		this.dumpElement = element;
		if (initReq)
			init();
	}

    @Override
    protected String resolveAttributeName(String attributeName) {
        // Under uftAddon, "nodeName" and "id" are mapped to the same names init writes, so lookups
        // find those properties.
        if(AgentFlags.uftAddon){
            switch (attributeName){
                case"nodeName" : attributeName = "html_tag";break;
                case"id" : attributeName = "html_id";break;
            }
        }

        return super.resolveAttributeName(attributeName);
    }

    @Override
	public void init() {
		if (init)
			return;

		setWeb(true);

		// Span values are cast to int, dropping any fraction, before the bridge converts them.
		if (dumpElement != null && dumpElement.getSpanRect1Height() != 0 && dumpElement.getSpanRect1Width() != 0) {
			Rectangle rect = webViewElement.getBridge().toLocalRectangle(new Rectangle((int) dumpElement.getSpanRect1Left(), (int) dumpElement.getSpanRect1Top(),
					(int) dumpElement.getSpanRect1Width(), (int) dumpElement.getSpanRect1Height()));
			hasSpanRect = true;
			spanRect = rect;
		}
		// Raw bounds keep the dump's own units; the bounds below are the same rectangle after
		// conversion by the bridge.
		setRawBounds(//Non-Logical Coordinate System
				new Rectangle((int) dumpElement.getX(), (int) dumpElement.getY(), (int) dumpElement.getW(), (int) dumpElement.getH()));

		setBounds(//Logical Coordinate System
				webViewElement.getBridge().toLocalRectangle(new Rectangle((int) dumpElement.getX(), (int) dumpElement.getY(), (int) dumpElement.getW(), (int) dumpElement.getH())));

		// The suffix keeps equal values in different iframes apart, e.g. id "login" inside iframe
		// id "f1" becomes "login;__iframe_id=f1;".
		String iFrameParent = buildIframeSuffix(dumpElement);
        String htmlTag = AgentFlags.uftAddon ? "html_tag" : "nodeName";
        String htmlId = AgentFlags.uftAddon ? "html_id" : "id";
		// An element without a node name is recorded as "document".
		if (dumpElement.getnN() != null){
			setProperty(htmlTag, new AttributeBuilder().name(htmlTag).value(dumpElement.getnN()).identifying(false).build());
        }else{
			setProperty(htmlTag, new AttributeBuilder().name(htmlTag).value("document").identifying(false).build());
        }

		if (dumpElement.getId() != null && !dumpElement.getId().isEmpty()){
			setProperty(htmlId, new AttributeBuilder().name(htmlId).value(dumpElement.getId() + iFrameParent).build());
        }

		if (dumpElement.getName() != null && !dumpElement.getName().isEmpty()){
			setProperty("name", new AttributeBuilder().name("name").value(dumpElement.getName() + iFrameParent).build());
        }

		if (dumpElement.getAnchor() != null && !dumpElement.getAnchor().isEmpty()){
			setProperty("href", new AttributeBuilder().name("href").value(dumpElement.getAnchor()).build());
        }

		// Only the literal strings "true" and "false" are stored; any other value leaves the
		// property unset.
		if ("true".equals(dumpElement.getDisabled()) || "false".equals(dumpElement.getDisabled()))
			setProperty("disabled", new AttributeBuilder().name("disabled").value(dumpElement.getDisabled()).build());

		if ("true".equals(dumpElement.getChecked()) || "false".equals(dumpElement.getChecked()))
			setProperty("checked", new AttributeBuilder().name("checked").value(dumpElement.getChecked()).build());

		if ("true".equals(dumpElement.getSelected()) || "false".equals(dumpElement.getSelected()))
			setProperty("selected", new AttributeBuilder().name("selected").value(dumpElement.getSelected()).build());
		
		// -1 marks a missing index, as it does for cols and rows below.
		if ( dumpElement.getIndex() != -1){
			setProperty("index", new AttributeBuilder().name("index").value( "" + dumpElement.getIndex()).build());
		}

		if ( "true".equals(dumpElement.getFocused())){
			setProperty("focused", new AttributeBuilder().name("focused").value(  "true").identifying(false).build());
		}

		if (dumpElement.getText() != null && !dumpElement.getText().isEmpty())
			setProperty("text", new AttributeBuilder().name("text").value(dumpElement.getText() + iFrameParent).build());

		if (dumpElement.getPlaceholder() != null && !dumpElement.getPlaceholder().isEmpty())
			setProperty("placeholder", new AttributeBuilder().name("placeholder").value(dumpElement.getPlaceholder() + iFrameParent).build());

		if (dumpElement.getAlt() != null && !dumpElement.getAlt().isEmpty())
			setProperty("alt", new AttributeBuilder().name("alt").value(dumpElement.getAlt() + iFrameParent).build());

		if (dumpElement.getElementType() != null && !dumpElement.getElementType().isEmpty())
			setProperty("type", new AttributeBuilder().name("type").value(dumpElement.getElementType() + iFrameParent).build());

		if (!iFrameParent.equals("") && iFrameParent.contains("iframe_id")) {
			// The iframe's id or name is taken from element 1 of the array built from the suffix.
			setProperty("iframeId", new AttributeBuilder().name("iframeId").value(HybridWebElement.createIFrameLocatorValue(iFrameParent)[1]).build());
		}

		if (!iFrameParent.equals("") && iFrameParent.contains("iframe_name")) {
			setProperty("iframeName", new AttributeBuilder().name("iframeName").value(HybridWebElement.createIFrameLocatorValue(iFrameParent)[1]).build());
		}
		if (dumpElement.getValue() != null && !dumpElement.getValue().isEmpty()) {
			String value = dumpElement.getValue();
			setProperty("value", new AttributeBuilder().name("value").value(value + iFrameParent).identifying(false).build());
		}
		if (dumpElement.getcN() != null && !dumpElement.getcN().isEmpty()) {
			// Class names become dot-separated selector parts, e.g. node "div" with classes " btn
			// primary " gives "div.btn.primary".
			String css = dumpElement.getnN() + "." + dumpElement.getcN().trim().replace(' ', '.');
			setProperty("css", new AttributeBuilder().name("css").value(css + iFrameParent).build());
			setProperty("class", new AttributeBuilder().name("class").value(dumpElement.getcN()).identifying(false).build());
		}

		// Written under the same "css" key after the class-based value, adding an href match;
		// single quotes are escaped, so "/it's" becomes "/it\'s" in "a.nav[href='/it\'s']".
		if (dumpElement.getAnchor() != null && !dumpElement.getAnchor().isEmpty()) {
			String css = dumpElement.getnN();
			if (dumpElement.getcN() != null && !dumpElement.getcN().trim().isEmpty()) {
				css += "." + dumpElement.getcN().trim().replace(' ', '.');
			}
			css += "[href='" + dumpElement.getAnchor().replaceAll("'", "\\\\'") + "']";
			setProperty("css", new AttributeBuilder().name("css").value(css + iFrameParent).build());
		}

		// Same construction with the image source; when both anchor and image are present, this
		// value is written last.
		if (dumpElement.getImg() != null && !dumpElement.getImg().trim().isEmpty()) {
			String css = dumpElement.getnN();
			if (dumpElement.getcN() != null && !dumpElement.getcN().trim().isEmpty()) {
				css += "." + dumpElement.getcN().trim().replace(' ', '.');
			}
			css += "[src='" + dumpElement.getImg().replaceAll("'", "\\\\'") + "']";
			setProperty("css", new AttributeBuilder().name("css").value(css + iFrameParent).build());
		}

		if (dumpElement.getCols() != -1) {
			setProperty("cols", new AttributeBuilder().name("cols").value("" + dumpElement.getCols()).identifying(false).build());
		}
		
		if (dumpElement.getRows() != -1) {
			setProperty("rows", new AttributeBuilder().name("rows").value("" + dumpElement.getRows()).identifying(false).build());
		}
		
		if (dumpElement.getColumnNames() != null) {
			setProperty("column_names", new AttributeBuilder().name("column_names").value(dumpElement.getColumnNames()).identifying(false).build());
		}
		
		if (dumpElement.getAdditionalAttributes() != null) {
			// Extra attributes are stored as non-identifying under their own keys, cast to String,
			// and may reuse a name written earlier.
			for (Map.Entry entry : dumpElement.getAdditionalAttributes().entrySet()) {
				DumpAttribute propElem = new AttributeBuilder()
						.name((String) entry.getKey())
						.value((String) entry.getValue())
						.identifying(false)
						.build();
				setProperty((String) entry.getKey(), propElem);
			}
		}

        // Position and size come from the converted logical bounds, not the raw ones.
        String x = AgentFlags.uftAddon ? "dev_x" : "x";
        setProperty(x, new AttributeBuilder().name(x).value( String.valueOf(getBounds().x)).identifying(false).build());

        String y = AgentFlags.uftAddon ? "dev_y" : "y";
		setProperty(y, new AttributeBuilder().name(y).value( String.valueOf(getBounds().y)).identifying(false).build());

        String width = AgentFlags.uftAddon ? "dev_width" : "width";
		setProperty(width, new AttributeBuilder().name(width).value( String.valueOf(getBounds().width)).identifying(false).build());

        String height = AgentFlags.uftAddon ? "dev_height" : "height";
		setProperty(height, new AttributeBuilder().name(height).value( String.valueOf(getBounds().height)).identifying(false).build());

		if(dumpElement.getHid() != null)
			setProperty("hidden", new AttributeBuilder().name("hidden").value( dumpElement.getHid() + iFrameParent).build());

        // The parent's properties are all set before its children are built, so a parent marked
        // hidden or parentHidden passes parentHidden down through the whole subtree; startsWith is
        // used because hidden values may carry the iframe suffix.
        if(ImageStudioConfiguration.getInstance2().getBoolean(ProjectProperty.INCLUDE_WEB_PARENTHIDDEN)){
			String  parentAttr = "parentHidden";
            if(getParent() != null && (getParent().getPropertyValue("hidden") != null && getParent().getPropertyValue("hidden").startsWith("true") ||
					getParent().getPropertyValue(parentAttr) != null && getParent().getPropertyValue(parentAttr).startsWith("true"))) {

                setProperty(parentAttr, new AttributeBuilder().name(parentAttr).value("true").identifying(false).build());
            }
        }
		// Each child is built and initialized depth-first with no template; hasChild keeps a child
		// from being appended twice.
		for (WebDumpElement child : dumpElement.getChildren()) {
			WebElementNode childTree = new WebElementNode(this, webViewElement, child, true, null);
			if (!hasChild(childTree)){
				appendChild(childTree);
            }
		}
		// Only the topmost web node attaches itself to its non-web parent; nested web nodes are
		// appended by their parent's loop above.
		if(getParent() != null && !(getParent() instanceof WebElementNode))
			((SimpleDumpNode) getParent()).appendChild(this);

		// Set last, so an exception partway through leaves init false and a later call runs the
		// whole setup again.
		init = true;
	}

	/**
	 * Casts to WebElementNode whenever the node reports isWeb, then removes that element's iframe
	 * suffix from the value.
	 */
	public static String getValueWithoutIframe(DumpAttribute property, ViewNode node) {
		String value = property != null ? property.getValue() : null;
		if(value != null && node.isWeb()) {
			return value.replace(buildIframeSuffix(((WebElementNode) node).dumpElement), "");
		}
		return value;
	}

	private static String buildIframeSuffix(WebDumpElement node) {
		String suffix = "";
		// A parent iframe id takes priority over a name; with neither, the suffix is empty.
		if (node.getParentIframeId() != null && !node.getParentIframeId().isEmpty()) {
			suffix = ";__iframe_id=" + node.getParentIframeId() + ";";
		} else if (node.getParentIframeName() != null && !node.getParentIframeName().isEmpty()) {
			suffix = ";__iframe_name=" + node.getParentIframeName() + ";";
		}
		return suffix;
	}

	public OperationResult performOperation(AbstractDevice device, ElementOperation actionType, String...args) {
		String coordinate;
		StringBuffer command;
		
		// Visible bounds are sent as "x,y,width,height", e.g. "10,20,100,40".
		coordinate =
			  "" + getVisibleBounds().x 
			+ "," + getVisibleBounds().y 
			+ "," + getVisibleBounds().width
			+ "," + getVisibleBounds().height;
		
		// Falls back to "*" when the node has no tag property.
		String tagName = getPropertyValue(AgentFlags.uftAddon ? "html_tag" : "nodeName") == null ? "*" : getPropertyValue(AgentFlags.uftAddon ? "html_tag" : "nodeName");
		
		switch (actionType){
        	case SEND_TEXT:
        		String text = args[0];
        		// Only these two spellings become newlines; "{Enter}" is sent unchanged.
        		text = text.replaceAll("\\{enter\\}", "\n");
        		text = text.replaceAll("\\{ENTER\\}", "\n");
        		// Text sending uses the element's raw node name instead of tagName, so it never
        		// falls back to "*".
        		command = HybridWebElement.initScript(device, dumpElement.getnN(), "cssAndLocation", "sendText", coordinate, 0, text, device.isChrome());
        		break;
        	case GET_PROPERTY:
        		command = HybridWebElement.initScript(device, tagName, "cssAndLocation", "getProperty", coordinate, 0, args[0], device.isChrome());
        		break;
        	case SET_PROPERTY:
        		command = HybridWebElement.initScript(device, tagName, "cssAndLocation", "setProperty", coordinate, 0, args[0], 0, 0, device.isChrome(), args[1]);
        		break;
        	case WEB_SELECT:
        		command = HybridWebElement.initScript(device, tagName, "cssAndLocation", "select", coordinate, 0, args[0] , 0, 0, device.isChrome());
        		break;        		
			case WEB_CLICK:
				command = HybridWebElement.initScript(device, tagName, "cssAndLocation", "clickEvent", coordinate, 0, null, 0, 0, device.isChrome());
    		break;
			case MAKE_VISIBLE: {
				// Both visibility operations call getLocation only to run the script and always
				// return a result with no value and no error.
				HybridWebElement element = new HybridWebElement(device, "cssAndLocation", coordinate, 0, webViewElement.getWebViewElement(), false);
				element.setChrome(device.isChrome());
				element.getLocation();
				return new OperationResult(null, false);
			}
			case FORCE_MAKE_VISIBLE: {
				HybridWebElement element = new HybridWebElement(device, "cssAndLocationForced", coordinate, 0, webViewElement.getWebViewElement(), false);
				element.setChrome(device.isChrome());
				element.getLocation();
				return new OperationResult(null, false);
			}
		// Any other operation type throws.
		default:
			throw new RuntimeException("Operation " + actionType + " is not supported");
    	}

		JSResult result = JSResult.createJSResult(device.getElementText(webViewElement.getWebViewElement(), 0,
        		command.toString() , 10 * 1000L));

    	// A failure is logged only when its message is not the empty string.
    	if(!result.isSucceed() && !"".equals(result.getMessage()))
    		log.info(result.getMessage());

        // The error flag is the inverse of the script's success.
        OperationResult screenOperation = new OperationResult(result.getResult(), !result.isSucceed());
        return screenOperation;
	}
	
	public WebDumpLoader getWebViewElement() {
		return webViewElement;
	}

	@Override
	public boolean hasSpanRectFlag() {		
		return hasSpanRect;
	}
	
	@Override
	public Rectangle getSpanRect() {		
		return spanRect;
	}
}
