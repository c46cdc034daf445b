/*
 * Wraps a native iOS element, named by a locator string and an index, as a Selenium WebElement;
 * most actions and queries become NativeLocator calls on the device. Position is worked out lazily
 * in getLocation and cached in bounds. It comes from the cached UIElement frame first, then the
 * view dump, then a device lookup. clearLocation drops the cache so the next call works it out
 * again. index keeps the index the element was made with, while actualIndex takes the match index
 * from the last lookup and is what the query helpers send. Text sent to the device has its '%'
 * signs doubled first.
 */
package com.torlelin.image.agent.appiphone.uinative;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.device.ios.UsbmuxTransform;
import com.torlelin.image.agent.iphone.devices.IosDevice;
import com.torlelin.image.tree.UiNode;
import com.torlelin.logging.LoggerFactory2;

import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;
import org.python.jline.internal.Log;

public class NativeUiElement implements WebElement {
	private static Logger _log = Logger.getLogger(NativeUiElement.class);
	
	
	/**
	 * Configuration key; unless it reads "false", updateActualIndex looks up a WKContentView
	 * locator as a WKWebView one.
	 */
	public final static String REPLACE_TARGET_VIEW_SETTING = "ios.replace.target.view.for.getting.location";
	/**
	 * Query string sent to the device; the constructor doubles its '%' signs, but setLocator
	 * stores its argument as given.
	 */
	String locator;
	NativeLocator executor;
	/**
	 * Cached position and size, already scaled and rotated; null means not yet found, and
	 * getLocation and getSize fill it.
	 */
	public Rectangle bounds;
	private UIElement uiElement;
	/**
	 * Factor from the device's frame units to screen units, applied to UIElement frames and passed
	 * to each lookup.
	 */
	private double rate = 1;
	boolean landscape = false;
	Rectangle screenBounds;
	/**
	 * index is what the caller asked for; actualIndex starts equal to it and is replaced by the
	 * match index after a lookup.
	 */
	int index = 0;
	int actualIndex = 0;
	/**
	 * View-tree node whose bounds getLocation uses, before asking the device, when no UIElement is
	 * cached.
	 */
	ViewNode dump = null;
	DeviceInfoImpl deviceInfo;

	public NativeUiElement(UsbmuxTransform tx, DeviceInfoImpl deviceInfo, String locator, int index,
			double rate, boolean landscape, Rectangle screenBounds, IosDevice device, int nativeAppPort) {
		// The executor is built first because the scale below is asked of it; here it uses
		// deviceInfo's version number.
		executor = new NativeLocator(tx, deviceInfo.getHost(), device,
				nativeAppPort, landscape, deviceInfo.getVersionNumber());
		this.deviceInfo = deviceInfo;
		this.locator = escapePercent(locator);
		this.landscape = landscape;
		// A null locator keeps the given rate; otherwise the executor derives the scale from the
		// screen width and height.
		this.rate = locator == null ? rate : executor.getNativeScale(rate,
				screenBounds.width, screenBounds.height, deviceInfo);
		this.screenBounds = screenBounds;
		this.index = index;
		this.actualIndex = index;
	}

	/**
	 * An element already found in the frame tree: unless the screen is turned, its position is the
	 * node's, with no query on the device. The executor works with the given iOS version ("12.4.1"
	 * is taken as 12.4).
	 */
	public NativeUiElement(UsbmuxTransform tx, DeviceInfoImpl deviceInfo, String locator, int index,
			double rate, boolean landscape, Rectangle screenBounds, IosDevice device, int nativeAppPort,
			UiNode node, String version) {
		this(tx, deviceInfo, locator, index, rate, landscape, screenBounds, device, nativeAppPort);
		Matcher m = Pattern.compile("^(\\d+(\\.\\d+)?)").matcher(version == null ? "" : version);
		// With no leading digits in version, including a null version, the executor from the first
		// constructor is kept.
		if (m.find()) {
			executor = new NativeLocator(tx, deviceInfo.getHost(), device, nativeAppPort, landscape,
					Double.parseDouble(m.group(1)));
		}
		// In landscape bounds stay null, so getLocation looks the element up on the device and
		// rotates the result.
		if (node != null && !landscape) {
			bounds = node.getBounds();
		}
	}

	public void setDump(ViewNode dump) {
		this.dump = dump;
	}
	
	@Override
	public void clear() {
		// An empty string matches neither the "{date:" nor the "{select:" form, so it reaches the
		// plain setText branch.
		sendKeys("");
	}

	@Override
	public void click() {
		// Taps with the requested index, not with actualIndex.
		executor.tap(locator, index);
	}

	@Override
	public WebElement findElement(By arg0) {
		return null;
	}

	@Override
	public List<WebElement> findElements(By arg0) {
		return null;
	}

	/**
	 * Checks run in order: location, size, "enabled" (only with a cached UIElement), "all", then a
	 * cached-UIElement field, and only then a device query.
	 */
	@Override
	public String getAttribute(String property) {
		if (property.equals("location"))
			return getLocation().toString();
		if (property.equals("size"))
			return getSize().toString();
		if (property.equals("enabled") && uiElement != null)
			return String.valueOf(uiElement.getIsEnabled());
		// Gives the first non-null of text, accessibility label, accessibility identifier and tag;
		// null when no UIElement is cached.
		if ("all".equals(property)) {
			if (uiElement != null) {
				if (uiElement.getText() != null) {
					return uiElement.getText();
				}
				if (uiElement.getAccessibilityLabel() != null) {
					return uiElement.getAccessibilityLabel();
				}
				if (uiElement.getAccessibilityIdentifier() != null) {
					return uiElement.getAccessibilityIdentifier();
				}
				if (uiElement.getTag() != null) {
					return uiElement.getTag() + "";
				}
			}
			return null;
		}
		if (uiElement != null) {
			
			// Reads a public UIElement field named like the property; if no such field exists, the
			// stack trace is printed and null is returned, with no device query.
			try {
				Field field = UIElement.class.getField(property);
				Object o = field.get(uiElement);
				if (o == null)
					return null;
				return o.toString();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		// The local actualIndex hides the field, so this fresh lookup does not update the cached
		// match index.
		int actualIndex = executor.findElementIndex(locator, index);
		String res = executor.executeCommand(locator, actualIndex, property);
		return res;
	}
	
	public void scrollToEdge(boolean top) {
		// With no locator, the first table view at actualIndex is scrolled.
		if (locator == null) {
			if (top) {
				executor.queryValue("tableView", actualIndex, "scrollToTop");
			} else {
				executor.queryValue("tableView", actualIndex, "scrollToBottom");
			}
		} else {
			if (top) {
				executor.queryValue(locator, actualIndex, "scrollToTop");
			} else {
				executor.queryValue(locator, actualIndex, "scrollToBottom");
			}
		}
	}
	
	public String evaluateJs(String js) {
		js = escapePercent(js);
		// Web-view locators go through a WKWebView query with a one-second timeout; all others use
		// the generic "webView" target.
		if (locator != null && !locator.isEmpty()
				&& (locator.contains("WKWebView") || locator.contains("WKContentView"))) {
			return executor.queryValue("view:'WKWebView' timeout:1", actualIndex, "evalJS:'" + js + "'");
		}
		return executor.queryValue("webView", actualIndex, "evalJS:'" + js + "'");
	}
	
	public void scrollToItem(String type, String value) {
		value = escapePercent(value);
		// With no locator, every view is searched, e.g. type "marked" and value "OK" give "view
		// all marked:'OK'"; otherwise the same filter is appended to the locator.
		if (locator == null) {
			executor.queryValue("view all " + type + ":'" + value + "'", actualIndex, "scrollTo");
		} else {
			executor.queryValue(locator, actualIndex, "all " + type + ":'" + value + "' scrollTo");
		}
	}

	@Override
	public String getCssValue(String arg0) {
		return null;
	}
	
	/**
	 * Shared by every instance; getLocation waits until 500 ms have passed since this time before
	 * asking the device.
	 */
	static long lastRequestTime = 0;

	@Override
	public Point getLocation() {
		if (bounds == null) {
			if (uiElement != null) {
				// The accessibility frame is scaled and truncated, e.g. origin.x 100.6 at rate 2
				// gives 201.
				bounds = new Rectangle(
						(int) (uiElement.getAccessibilityFrame().origin.x * rate),
						(int) (uiElement.getAccessibilityFrame().origin.y * rate),
						(int) (uiElement.getAccessibilityFrame().size.width * rate),
						(int) (uiElement.getAccessibilityFrame().size.height * rate));
			} else if (dump != null) {
				// Dump bounds are used unscaled; in landscape they are replaced by a device
				// lookup.
				bounds = dump.getBounds();
				if (landscape) {
					RectMatcher matcher = executor.findElement(locator, rate, index);
					bounds = matcher.rec;
					actualIndex = matcher.matchIndex;
					// Only a matched rectangle is rotated; an unmatched one is kept as returned.
					if (matcher.matched) {
						rotateBounds();
					}
				}
			} else {
				try {
					// Example: a request 200 ms ago gives a 300 ms wait; at 500 ms or more, no
					// wait.
					long sleep = 500 - (System.currentTimeMillis() - lastRequestTime);
					if (sleep > 0) {
						Thread.sleep(sleep);
						LoggerFactory2.getLogger(getClass()).debug("Add delay " + sleep);
					}
					RectMatcher matcher = executor.findElement(locator, rate, index);
					bounds = matcher.rec;
					actualIndex = matcher.matchIndex;
					if (matcher.matched) {
						rotateBounds();
					}
				} catch (Exception e) {
					// ElementNotFoundException is rethrown unchanged so callers can catch it;
					// anything else, including an interrupted sleep, is wrapped.
					if (e instanceof ElementNotFoundException) {
						throw (ElementNotFoundException) e;
					}
					throw new RuntimeException(e);
				}
			}
		}
		return new Point(bounds.x, bounds.y);
	}
	
	/**
	 * Repeats the device lookup only to refresh actualIndex; bounds stay as they were and appear
	 * only in the trace log.
	 */
	public void updateActualIndex() {
		if (executor != null) {
			String locatorToUse;
			// Any value other than "false", null included, enables the swap; the stored locator
			// itself is not changed.
			if (!"false".equals(AppConfiguration.getInstance().getProperty3(REPLACE_TARGET_VIEW_SETTING)) && locator.contains("'WKContentView'")) {
				locatorToUse = locator.replace("view:'WKContentView", "view:'WKWebView");
			} else {
				locatorToUse = locator;
			}
			RectMatcher matcher = executor.findElement(locatorToUse, rate, index);
			_log.trace("updateActualIndex for element - index before: " + actualIndex + ", after:" + matcher.matchIndex  + ", rec before: " + bounds + ", location after : " + matcher.rec);
			actualIndex = matcher.matchIndex;
		} else {
			Log.warn("Failed to update actual index");
		}
	}

	/**
	 * Turns a landscape rectangle into portrait coordinates in place. With screen height 375 and
	 * x=100, y=50, w=200, h=40, it gives x=50, y=375-100-200=75, w=40, h=200.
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
	 * The dump is dropped too, so the next getLocation uses the UIElement frame or asks the device
	 * instead of reusing stale node bounds.
	 */
	public void clearLocation() {
		this.bounds = null;
		this.dump = null;
	}

	@Override
	public Dimension getSize() {
		if (bounds == null) {
			getLocation();
		}
		return new Dimension(bounds.width, bounds.height);
	}

	@Override
	public String getTagName() {
		return null;
	}

	/**
	 * The UI class of the element, as the cached UIElement or the device names it.
	 */
	public String getTypeName() {
		return uiElement == null ? getAttribute("class") : uiElement.getClazz();
	}

	@Override
	public String getText() {
		return uiElement == null ? getAttribute("text") : uiElement.getText();
	}

	@Override
	public boolean isDisplayed() {
		// With nothing cached the element counts as shown.
		return uiElement == null ? true : !UIElement.isHidden(uiElement);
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
	public void sendKeys(CharSequence... text) {
		for (CharSequence seq : text) {
			// Each sequence is escaped before the prefix checks, so the forms below see doubled
			// '%' signs.
			String s = escapePercent(seq.toString());
			// A date form needs exactly three dot-separated numbers, e.g. "{date:3.7.1}" scrolls
			// components 0, 1 and 2 to rows 3, 7 and 1; anything else throws.
			if (s.startsWith("{date:") && s.endsWith("}")) {
				s = s.substring(6, s.length() - 1);
				Matcher matcher = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)").matcher(s);
				if (!matcher.matches()) {
					throw new RuntimeException("Failed to identify: " + seq);
				}
				executor.scrollTableViewCell(null, locator, 0, Integer.parseInt(matcher.group(1)));
				executor.scrollTableViewCell(null, locator, 1, Integer.parseInt(matcher.group(2)));
				executor.scrollTableViewCell(null, locator, 2, Integer.parseInt(matcher.group(3)));
				
			} else if (s.startsWith("{select:") && s.endsWith("}")) {
				// Each dot-separated part sets the component at its position, and parts that do
				// not parse are skipped: "{select:2..4}" sets component 0 to row 2 and component 2
				// to row 4.
				s = s.substring(8, s.length() - 1);
				String[] split = s.split("\\.");
				for (int i = 0; i < split.length; i++) {
					int c = -1;
					try {
						c = Integer.parseInt(split[i]);
					} catch (Exception e) {};
					if (c >= 0) {
						executor.scrollTableViewCell(null, locator, i, c);
					}
				}
			} else {
				// The index is resolved on the device for each plain-text sequence; the field
				// actualIndex is left alone.
				int actualIndex = executor.findElementIndex(locator, index);
				executor.setText(locator, actualIndex, s);
			}
		}
	}

	@Override
	public void submit() {

	}

	public String getLocator() {
		return locator;
	}

	public void setLocator(String jsonData) {
		locator = jsonData;
	}

	public UIElement getUiElement() {
		return uiElement;
	}

	public void setUiElement(UIElement uiElement) {
		this.uiElement = uiElement;
	}
	
	public String selectPickerValue(String type, String value) {
		return buildPickerCommand(type, value, executor, actualIndex, locator);
	}
	
	public static String buildPickerCommand(String type, String value, NativeLocator executor, int actualIndex, String locator) {
		String editView = "datePicker";
		// An executor index below 260 makes date and time commands target "pickerView" instead of
		// "datePicker".
		int index = executor.getIndex();
		if (index < 260) {
			editView = "pickerView";
		}
		// "3,1" gives "selectRow:3 inComponent:1"; a single value uses component 0. The index and
		// text types always target "pickerView", whatever the locator.
		if ("index".equalsIgnoreCase(type)) {
			if (value.split(",").length > 1) {
				String[] split = value.split(",");
				return executor.queryValue("pickerView", actualIndex, "selectRow:" + split[0] + " inComponent:"
						+ split[1]);
			}
			return executor.queryValue("pickerView", actualIndex, "selectRow:" + value + " inComponent:0");
		}
		if ("date".equalsIgnoreCase(type)) {
			// Slashes become dots, so "3/7/1" is sent as "3.7.1".
			value = value.replace('/', '.');
			return executor.queryValue(editView, actualIndex, "selectDate:'" + value + "'");
		}
		if ("time".equalsIgnoreCase(type)) {
			return executor.queryValue(editView, actualIndex, "selectTime:'" + value + "'");
		}
		if ("datetime".equalsIgnoreCase(type)) {
			value = value.replace('/', '.');
			return executor.queryValue(editView, actualIndex, "selectDateTime:'" + value + "'");
		}
		if ("slide".equalsIgnoreCase(type)) {
			// Without the exact "view:'UISlider'" fragment, every "view" in the locator is
			// replaced, since String.replace replaces all occurrences.
			if (locator.contains("view:'UISlider'")) {
				return executor.queryValue(locator.replace("view:'UISlider'", "slider"), actualIndex, "setValue:'" + value + "'");
			} else {
				return executor.queryValue(locator.replace("view", "slider"), actualIndex, "setValue:'" + value + "'");
			}
		}
		if ("on".equalsIgnoreCase(type)) {
			// Only "true", in any case, switches on; any other value switches off.
			return executor.queryValue(locator, actualIndex, "true".equalsIgnoreCase(value) ? "setOn" : "setOff");
		}
		if ("text".equalsIgnoreCase(type)) {
			if (value.split(",").length > 1) {
				String[] split = value.split(",");
				return executor.queryValue("pickerView", actualIndex, "selectRowByText:'" + split[0] + "' inComponent:"
						+ split[1]);
			}
			return executor.queryValue("pickerView", actualIndex, "selectRowByText:'" + value + "' inComponent:0");
		}
		// Unknown types are sent as a command named by the type, e.g. type "x" with value "y"
		// gives "x:'y'".
		return executor.queryValue(locator, actualIndex, type + ":'" + value + "'");
	}

	public boolean isLandscape() {
		return landscape;
	}

	public String getProperty(String property) {
		return buildPropertyCommand(property, executor, actualIndex, locator);
	}
	
	public static String buildPropertyCommand(String property, NativeLocator executor, int actualIndex, String locator) {
		String res;
		// The device must answer "1" or "0"; any other answer, null included, is thrown with the
		// answer as the message.
		if ("on".equalsIgnoreCase(property)) {
			res = executor.queryValue(locator, actualIndex, "isOn");
			if ("1".equals(res)) {
				res = "true"; 
			} else if ("0".equals(res)) {
				res = "false";
			} else {
				throw new RuntimeException(res);
			}
		} else if ("slide".equalsIgnoreCase(property)) {
			// getValue is tried first and its failures are swallowed; an empty answer falls back
			// to "value". Surrounding quotes are stripped, so "\"0.5\"" gives 0.5 and "\"\"" gives
			// an empty string.
			res = null;
			try {
				res = executor.queryValue(locator, actualIndex, "getValue");
			} catch (Exception e) {};
			if (res == null || res.isEmpty()) {
				res = executor.queryValue(locator, actualIndex, "value");
			}
			if (res != null && res.startsWith("\"") && res.endsWith("\"")) {
				int length = res.length();
				res = length > 2 ? res.substring(1, length - 1) : "";
			}
		} else if ("enabled".equalsIgnoreCase(property)) {
			res = executor.queryValue(locator, actualIndex, "isEnabled");
			if (res == null || res.isEmpty()) {
				res = executor.queryValue(locator, actualIndex, "enabled");
			}
			// Only "1" counts as enabled; null or empty answers give "false".
			res = String.valueOf("1".equalsIgnoreCase(res));
		} else if (property.toLowerCase().startsWith("script:")) {
			// The text after "script:", whatever its case, replaces the element's locator as the
			// query, with an empty command.
			return executor.queryValue(property.substring(7), actualIndex, "");
		} else if ("date".equalsIgnoreCase(property) && executor.index >= 488) {
			return executor.queryValue(locator, actualIndex, "dateString");
		} else if ("reflect:".equalsIgnoreCase(property) || "reflect".equalsIgnoreCase(property)) {
			return executor.queryValue(locator, actualIndex, "reflect");
		} else {
			res = executor.queryValue(locator, actualIndex, property);
		}
		return res;
	}
	
	private static String escapePercent(String seq) {
		// Every '%' is doubled. null passes through.
		if (seq != null && seq.indexOf('%') >= 0) {
			seq = seq.replaceAll("\\%", "%%");
		}
		return seq;
	}
	
	public ViewNode getDump() {
		return dump;
	}

	public int getComponentCount() {
		String res = executor.queryValue(locator, actualIndex, "getNumOfComponents");
		int ret = -1;
		if (res != null && !res.isEmpty()) {
			try {
				// Quotes are removed and the text after the first colon is parsed, e.g. n: 3 gives
				// 3; empty or unparseable answers give -1.
				ret = Integer.parseInt(res.replace("\"", "").split(":")[1].trim());
			} catch (Exception e) {
			}
		}
		return ret;
	}

	public String[] getListValues(int componentId) {
		String res = executor.queryValue(locator, actualIndex, "getListdOfValues:" + componentId);
		if (res != null && !res.isEmpty()) {
			// Values are separated by ";;;"; an empty or null answer gives null.
			return res.split(";;;");
		}
		return null;
	}

	public Object getSelectedValue(boolean asIndex, int componentId) {
		String res = executor.queryValue(locator, actualIndex, "getSelectedValueInComponents:" + componentId);
		// The answer must hold two ';' parts, each with a ':'. For "i: 2; v: X", index is 2 and
		// value is "X"; any other shape throws.
		String indexStr = res.split(";")[0].split(":")[1].trim();
		Integer index = Integer.parseInt(indexStr);
		String value = res.split(";")[1].split(":")[1].trim();
		return asIndex ? index : value;
	}

	@Override
	public org.openqa.selenium.Rectangle getRect() {
		// getSize reuses the bounds filled by getLocation, so at most one lookup is made.
		return new org.openqa.selenium.Rectangle(getLocation(), getSize());
	}

	/**
	 * A native element gives no screenshot of its own.
	 */
	@Override
	public <X> X getScreenshotAs(org.openqa.selenium.OutputType<X> target) {
		throw new UnsupportedOperationException("getScreenshotAs");
	}

	public boolean isReady() {
		String res = executor.queryValue(locator, actualIndex, "needsDisplay");
		// Ready only when the device answers exactly "0".
		return res.equals("0");
	}


}
