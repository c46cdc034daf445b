/*
 * Adapts a device UI element to Selenium's WebElement interface by sending locator strings and
 * commands through an IosElementLocator built for each instance. An element is addressed by an
 * identifier with '%' doubled, plus an index. click, sendKeys and device attribute reads
 * re-resolve that index before each command, while getLocation resolves bounds once and caches
 * them. Bounds come from a fetched UIElement's frame, from a UiNode of the tree, or from a locator
 * lookup, and rotated matches pass through rotateBounds. The static performAction and readProperty
 * map action and property names to device commands, and getProperty reuses readProperty.
 */
package com.torlelin.image.agent.appiphone.uinative;

import com.torlelin.device.DeviceDetails;
import com.torlelin.image.agent.iphone.iosbridge.DeviceBridge;
import com.torlelin.image.tree.UiNode;
import com.torlelin.logging.LoggerFactory;

import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public final class NativeWebElement implements WebElement {

	private static long delayStart = 0L;

	/**
	 * Built in the constructor for this element alone; every device command in this class goes
	 * through it.
	 */
	public IosElementLocator driver;
	public UIElement element; // get it from the server when we need
							// uiElement
	public String identifier;
	/**
	 * Multiplier applied to UIElement frame values in getLocation.
	 */
	private double scale = 1.0;
	/**
	 * Cached result of getLocation; null means not yet resolved, so getSize and getRect also
	 * trigger resolution.
	 */
	public Rectangle bounds;
	/**
	 * Position handed to locateElementIndex and locateElement, fixed at construction.
	 */
	private int index = 0;
	private Rectangle screenBounds;
	public boolean rotated = false;
	/**
	 * Starts equal to index but is replaced by the match index found in getLocation; scrollTable
	 * and getProperty use this value rather than index.
	 */
	public int rowIndex = 0;

	/**
	 * When set and the screen is not rotated, its bounds are used as they are instead of querying
	 * the device.
	 */
	public UiNode sourceElement = null;

	public NativeWebElement(SimpleHttpClient client, DeviceDetails deviceDetails,
			String identifier, int i, double scale, boolean rotated,
			Rectangle screenBounds, DeviceBridge bridge, int connMode, String rootElememt) {
		this.driver = new IosElementLocator(client, deviceDetails.getHost(), bridge, connMode, rotated, rootElememt);
		this.identifier = escapePercent(identifier);
		this.rotated = rotated;
		// The scale is only recomputed from screen size and device details when an identifier is
		// present; a null identifier keeps the caller's value.
		this.scale = (identifier == null) ? scale : driver.computeScaleFactor(scale, screenBounds.width,screenBounds.height, deviceDetails);
		this.screenBounds = screenBounds;
		this.index = i;
		this.rowIndex = i;
	}

	public NativeWebElement(SimpleHttpClient client, DeviceDetails deviceDetails,
			String identifier, int i, double scale, boolean rotated,
			Rectangle screenBounds, DeviceBridge bridge, int connMode,
			UiNode sourceElement, String rootElememt) {
		this(client,deviceDetails, identifier, i, scale, rotated, screenBounds, bridge, connMode, rootElememt);
		this.sourceElement = sourceElement;
	}

	@Override
	public void clear() {
		// Sends an empty string, which matches neither brace form and so reaches setElementText
		// with "".
		sendKeys("");
	}

	@Override
	public void click() {
		// The index is re-resolved on every click, and the command takes the form '<identifier>
		// index:<n> touch'.
		int index = driver.locateElementIndex(identifier, this.index);
		String responseContent = driver.evaluateLocator(identifier + " index:"
				+ index + " touch");

		// Any response that isSuccessResponse rejects becomes a RuntimeException carrying the
		// extracted reason.
		if (!IosElementLocator.isSuccessResponse(responseContent)) {
			throw new RuntimeException(
					IosElementLocator.extractErrorReason(responseContent));
		}
	}

	@Override
	public WebElement findElement(By by) {
		return null;
	}

	@Override
	public List<WebElement> findElements(By by) {
		return null;
	}

	@Override
	public String getAttribute(String name) {
		// 'location' and 'size' return the toString of Selenium's Point and Dimension, resolving
		// bounds first if needed.
		if (name.equals("location")) {
			return getLocation().toString();
		}
		if (name.equals("size")) {
			return getSize().toString();
		}
		// 'enabled' is answered locally only when a UIElement is present; without one it goes to
		// the device query at the end.
		if (name.equals("enabled") && element != null) {
			return String.valueOf(element.isEnabled);
		}
		// Returns the first non-null of text, accessibilityLabel, accessibilityIdentifier and tag,
		// or null when none is set or no UIElement is present.
		if ("all".equals(name)) {
			if (null != element) {
				if (null != element.text) {
					return element.text;
				}
				if (null != element.accessibilityLabel) {
					return element.accessibilityLabel;
				}
				if (null != element.accessibilityIdentifier) {
					return element.accessibilityIdentifier;
				}
				// NOTE - Important to check this after "text" and "label"
				if (null != element.tag) {
					return element.tag + "";
				}
			}
			return null;
		}

		if (element != null) {
			try {
				// Any other name is read reflectively as a public field of UIElement; an unknown
				// name or access failure prints the stack trace and yields null.
				Field att = UIElement.class.getField(name);
				Object ob = att.get(element);
				return ob == null ? null : ob.toString();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		// Without a UIElement the attribute name is appended as a command, e.g. 'text' becomes
		// '<identifier> index:<n> text', and the reply is passed through extractErrorReason.
		int index = driver.locateElementIndex(identifier, this.index);
		String responseContent = driver.evaluateLocator(identifier + " index:"
				+ index + " " + name);

		return IosElementLocator.extractErrorReason(responseContent);
	}
	
	public final void scrollTable(boolean goToTop) {
		// A null identifier targets the generic 'tableView' locator; both branches use rowIndex,
		// so calling getLocation first lets the device's match index pick the table.
		if(null == identifier){
			if(goToTop){
				driver.executeCommand("tableView", this.rowIndex , "scrollToTop");
			}else{
				driver.executeCommand("tableView", this.rowIndex , "scrollToBottom");
			}
		}else{
			if(goToTop){
				driver.executeCommand(identifier, this.rowIndex , "scrollToTop");
			}else{
				driver.executeCommand(identifier, this.rowIndex, "scrollToBottom");
			}
		}
	}

	@Override
	public String getCssValue(String propertyName) {
		return null;
	}

	@Override
	public Point getLocation() {
		if (bounds == null) {
			if (element != null) {
				// A fetched UIElement's frame is scaled and truncated to int, e.g. origin x 100.6
				// at scale 2.0 gives 201.
				bounds = new Rectangle(
						(int) (element.accessibilityFrame.origin.x * scale),
						(int) (element.accessibilityFrame.origin.y * scale),
						(int) (element.accessibilityFrame.size.width * scale),
						(int) (element.accessibilityFrame.size.height * scale));
			} else {
				if (sourceElement != null) {
					bounds = sourceElement.getBounds();
					// On a rotated screen the tree bounds are replaced by a device lookup, and the
					// match's index is stored in rowIndex.
					if (rotated) {
						ElementMatch elementMatch = driver.locateElement(
								identifier, scale, index);
						bounds = elementMatch.rec;
						rowIndex = elementMatch.index;
						// Only matches flagged matchedWindow are turned into screen coordinates.
						if (elementMatch.matchedWindow) {
							rotateBounds();
						}
					}
				} else {
					try {
						long delay;
						if ((delay = 500l - System.currentTimeMillis()) > 0) {
							Thread.sleep(delay);
							LoggerFactory.getLogger(getClass()).debug(
									"Add delay " + delay);
						}
						ElementMatch elementMatch = driver.locateElement(
								identifier, scale, index);
						bounds = elementMatch.rec;
						rowIndex = elementMatch.index;
						if (elementMatch.matchedWindow) {
							rotateBounds();
						}
					} catch (Exception e) {
						// ElementNotFoundException is rethrown unchanged; any other exception is
						// wrapped in a RuntimeException.
						if (e instanceof ElementNotFoundException) {
							throw (ElementNotFoundException) e;
						}

						throw new RuntimeException(e);
					}

				}
			}
		}
		return new Point(bounds.x, bounds.y);
	}

	/**
	 * Turns the rectangle a quarter turn in place: x takes y, y becomes screen height minus x
	 * minus width, and width and height swap; e.g. (10,20,30,40) on a 480-high screen becomes
	 * (20,440,40,30).
	 */
	private void rotateBounds() {
		if (bounds == null) {
			return;
		}

		int x = bounds.x;
		int y = bounds.y;
		int w = bounds.width;
		int h = bounds.height;
		bounds.x = y;
		bounds.y = screenBounds.height - x - w;
		bounds.width = h;
		bounds.height = w;
	}

	/**
	 * Screenshots of a single element are not taken on the device.
	 */
	@Override
	public <X> X getScreenshotAs(org.openqa.selenium.OutputType<X> target) {
		throw new org.openqa.selenium.UnsupportedCommandException("Element screenshots are not supported");
	}

	@Override
	public org.openqa.selenium.Rectangle getRect() {
		return new org.openqa.selenium.Rectangle(getLocation(), getSize());
	}

	@Override
	public Dimension getSize() {
		if (bounds == null) {
			// Bounds are filled as a side effect of getLocation, whose Point result is discarded
			// here.
			getLocation();
		}

		return new Dimension(bounds.width, bounds.height);
	}

	@Override
	public String getTagName() {
		return null;
	}

	@Override
	public String getText() {
		if(element == null){
			// Without a UIElement the text is fetched from the device through getAttribute's final
			// branch.
			return getAttribute("text");
		} else
			return element.text;
	}

	@Override
	public boolean isDisplayed() {
		// With no fetched UIElement there is nothing to inspect, so the element is reported
		// visible.
		if (element == null) {
			return true;
		}

		return !UIElement.isHidden(element);
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public boolean isSelected() {
		return false;
	}

	@Override
	public void sendKeys(CharSequence... keysToSend) {
		// Each sequence is handled on its own and escaped before being checked against the brace
		// forms.
		for (CharSequence ch : keysToSend) {
			String v = ch.toString();
			v = escapePercent(v);

			// '{date:...}' must hold three dot-separated digit groups, e.g. '{date:1.2.3}', or a
			// RuntimeException names the input; a match makes three scrollToCellWithLabel calls
			// and types no text.
			if (v.startsWith("{date:") && v.endsWith("}")) {
				v = v.substring(6, v.length() - 1);
				Pattern pattern = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");
				Matcher matcher = pattern.matcher(v);
				if (!matcher.matches()) {
					throw new RuntimeException("Failed to identify: " + ch);
				}
				driver.scrollToCellWithLabel(null, identifier);
				driver.scrollToCellWithLabel(null, identifier);
				driver.scrollToCellWithLabel(null, identifier);
				continue;
			}

			// '{select:...}' splits on dots and calls scrollToCellWithLabel once per item that
			// parses to a non-negative integer; e.g. '{select:2.x.0}' makes two calls, for '2' and
			// '0', and 'x' is skipped.
			if (v.startsWith("{select:") && v.endsWith("}")) {
				v = v.substring(8, v.length() - 1);
				String[] items = v.split("\\.");
				for (int i = 0; i < items.length; i++) {
					int selectedIndex = -1;
					try {
						selectedIndex = Integer.parseInt(items[i]);
					} catch (Exception e) {
					}
					if (selectedIndex >= 0) {
						driver.scrollToCellWithLabel(null, identifier);
					}
				}
				continue;
			}

			// Plain text is written at the freshly located index.
			int index = driver.locateElementIndex(identifier, this.index);
			driver.setElementText(identifier, index, v);
		}
	}

	@Override
	public void submit() {
	}

	public static String performAction(String actionName,
			String actionActionParam, IosElementLocator driver, int elementIndex, String identifier) {
		
		String datePickerName = "datePicker";
		// bridgeMode values below 260 address date and time pickers as 'pickerView', higher ones
		// as 'datePicker'.
		if(driver.bridgeMode < 260){
			datePickerName = "pickerView";
		}
		
		if ("index".equalsIgnoreCase(actionName)) {
			// 'index' takes 'row' or 'row,component', e.g. '3,1' gives 'selectRow:3 inComponent:1'
			// and '3' gives component 0; '3,' splits to one part and is sent whole with component
			// 0; identifier is not used, only 'pickerView'.
			if (actionActionParam.split(",").length > 1) {
				String[] actionParam = actionActionParam.split(",");
				return driver.executeCommand("pickerView", elementIndex, "selectRow:" + actionParam[0] + " inComponent:" + actionParam[1]);
			} else{
				return driver.executeCommand("pickerView", elementIndex, "selectRow:" + actionActionParam + " inComponent:0");
			}
		}else if ("date".equalsIgnoreCase(actionName)) {
			// Slashes become dots before sending, e.g. '1/2/3' is sent as selectDate:'1.2.3'.
			String date = actionActionParam.replace('/', '.');
			return driver.executeCommand(datePickerName, elementIndex, "selectDate:'" + date + "'");
		}else if ("time".equalsIgnoreCase(actionName)) {
			return driver.executeCommand(datePickerName, elementIndex, "selectTime:'" + actionActionParam + "'");
		} else if ("datetime".equalsIgnoreCase(actionName)){
			String date = actionActionParam.replace('/', '.');
			return driver.executeCommand(datePickerName, elementIndex, "selectDateTime:'" + date + "'");
		} else if ("slide".equalsIgnoreCase(actionName)) {
			// A "view:'UISlider'" locator is rewritten to 'slider'; otherwise every occurrence of
			// 'view' in the identifier becomes 'slider'.
			if(identifier.contains("view:'UISlider'")){
				identifier = identifier.replace("view:'UISlider'", "slider");
				return driver.executeCommand(identifier, elementIndex, "setValue:'" + actionActionParam + "'");
			}else{
				identifier = identifier.replace("view", "slider");
				return driver.executeCommand(identifier, elementIndex, "setValue:'" + actionActionParam + "'");
			}
		}else if ("on".equalsIgnoreCase(actionName)) {
			String action = "setOff";
            // Only 'true', in any case, switches on; any other value, including null, sends
            // setOff.
            if( "true".equalsIgnoreCase(actionActionParam)) {
            	action = "setOn";
            }
			return driver.executeCommand(identifier, elementIndex, action); 
		}else if ("text".equalsIgnoreCase(actionName)) {
			// 'text' mirrors 'index' but selects the row by its quoted label.
			if (actionActionParam.split(",").length > 1){
				String[] actionParam = actionActionParam.split(",");
				return driver.executeCommand("pickerView", elementIndex, "selectRowByText:'" + actionParam[0] + "' inComponent:" + actionParam[1]); 
			}else{ 
				return driver.executeCommand("pickerView", elementIndex, "selectRowByText:'" + actionActionParam + "' inComponent:0"); 
			}
		}else {
			// Any other action name is sent as a selector with the parameter quoted, e.g. 'foo'
			// with 'bar' becomes foo:'bar'.
			return driver.executeCommand(identifier, elementIndex, actionName + ":'"+ actionActionParam + "'");
		}
	}

	public final String getProperty(String propName) {
		// Uses rowIndex, which getLocation may have updated from the device match.
		return NativeWebElement.readProperty(propName,driver, this.rowIndex, identifier);
	}

	/**
	 * Get a specific property of a specified element.
	 * 
	 * @param propName
	 *            Name of property, e.g. "slide" to get a slider's value or
	 *            "on" to get a toggle's state. Unrecognized names are sent
	 *            as a selector on the element.
	 * @return The value of the property.
	 */
	public static String readProperty(String propName, IosElementLocator driver, int elementIndex, String identifier) {

		// Maps the reply '1' to true and '0' to false; any other reply becomes the message of a
		// RuntimeException.
		if ("on".equalsIgnoreCase(propName)) {
			String state = driver.executeCommand(identifier, elementIndex, "isOn");
			if ("1".equals(state)) {
				return "true";
			} else if ("0".equals(state)) {
				return "false";
			} else {
				throw new RuntimeException(state);
			}
		} else if ("slide".equalsIgnoreCase(propName)) {
			String value = null;
			try {
				value = driver.executeCommand(identifier, elementIndex, "getValue");
			} catch (Exception e) {
				// fall back to the "value" selector below
			}
			// A null or empty reply from getValue also triggers the 'value' selector.
			if (value == null || value.isEmpty()) {
				value = driver.executeCommand(identifier, elementIndex, "value");
			}
			// One pair of surrounding quotes is stripped, e.g. '"0.5"' gives '0.5'; a reply of
			// '""' or a lone quote character gives an empty string.
			if (value != null && value.startsWith("\"") && value.endsWith("\"")) {
				int len = value.length();
				if (len > 2) {
					value = value.substring(1, len - 1);
				} else {
					value = "";
				}
			}
			return value;
		} else if ("enabled".equalsIgnoreCase(propName)) {
			String state = driver.executeCommand(identifier, elementIndex, "isEnabled");
			if (state == null || state.isEmpty()) {
				state = driver.executeCommand(identifier, elementIndex, "enabled");
			}
			// Only a reply of '1' counts as enabled; null, empty or anything else gives 'false'.
			return String.valueOf("1".equalsIgnoreCase(state));
		} else if (propName.toLowerCase().startsWith("script:")) {
			propName = propName.substring(7);
			return driver.executeCommand(propName, elementIndex, ""); 
		} else if ("date".equalsIgnoreCase(propName) && driver.bridgeMode >= 488) {
			return  driver.executeCommand(identifier, elementIndex, "dateString");
		}else if("reflect:".equalsIgnoreCase(propName) || "reflect".equalsIgnoreCase(propName)){
			return  driver.executeCommand(identifier, elementIndex, "reflect");
		}
		else {
			return driver.executeCommand(identifier, elementIndex, propName);
		}
	}
	
	/**
	 * Every '%' is doubled, e.g. "50%" becomes "50%%". Null passes through.
	 */
	public static String escapePercent(String text){
		// The indexOf check skips regex work when no '%' is present; in the replacement string '%'
		// has no special meaning, so each match becomes two.
		if(text != null && text.indexOf('%') >= 0){
			text = text.replaceAll("\\%", "%%");
		}
		
		return text;
	}
}
