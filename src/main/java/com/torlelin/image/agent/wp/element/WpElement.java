/*
 * Represents one Windows Phone UI element as a Selenium WebElement whose bounds, text and
 * attributes are public fields. Actions go through the WPDeviceManager singleton with this
 * element's device. Each reply passes through checkMessage, which logs errors and, within this
 * class, throws only for setValue. A click offset set through getAttribute shifts every later
 * click.
 */
package com.torlelin.image.agent.wp.element;

import com.torlelin.device.wp.messages.WPGeneralMsg;
import com.torlelin.image.agent.wp.ControlTypes;
import com.torlelin.image.agent.wp.WPCommandData;
import com.torlelin.image.agent.wp.WPDeviceManager;
import com.torlelin.image.agent.wp.WindowsPhoneDevice;
import com.torlelin.logging.LoggerFactory;

import java.awt.Point;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.WebElement;

public class WpElement implements WebElement {
	
	private Logger log = LoggerFactory.getLogger(WpElement.class);
	public int x;

	public int y;

	public int height;

	public int width;

	public String tagName;

	public String name;

	public String fallbackText;

	public String text;

	public String rawValue;
	
	/**
	 * Names that are missing read as 0 through getAttributeValue.
	 */
	public HashMap<String, Integer> attributes = new HashMap<String, Integer>();
	
	public String textKey;

	public int index;

	public int offsetIndex;

	public WindowsPhoneDevice device;

	/**
	 * Added to every later tap point; zero until set through getAttribute.
	 */
	private int clickOffsetX = 0;

	private int clickOffsetY = 0;

	/**
	 * Clickable control types fall back to fallbackText when text is null or empty. Other types
	 * return text as it is, possibly null.
	 */
	public String getText() {
		if (ControlTypes.isClickable(textKey)) {
			if (text == null || text.isEmpty()) {
				return fallbackText;
			}
		}
		return text;
	}

	public final Integer getAttributeValue(String name) {
		Integer integer = attributes.get(name);
		return (integer != null)?(integer):(0);
	}

	@Override
	public void clear() {
		sendKeys("");
	}

	@Override
	public void click() {
		device.selectElement(this);
		// Taps the centre plus the offset, using integer halves. With x=10, width=101, y=20,
		// height=40 and offset (0,0), the tap lands at (60, 40).
		WPGeneralMsg msg = WPDeviceManager.getInstance().tap(device, new Point(x + (width / 2) + clickOffsetX,
				y + (height / 2) + clickOffsetY));
		checkMessage(msg, false);
	}

	@Override
	public WebElement findElement(By by) {
		return null;
	}

	@Override
	public List<WebElement> findElements(By by) {
		return null;
	}

	/**
	 * Returns null for every name. A name such as set.click.offset:5,-3 also sets the offsets to 5
	 * and -3. A bad number is logged, and if only the second part fails, X has already changed.
	 */
	@Override
	public String getAttribute(String name) {
		try {
			// This is the way to set click offset
			if (name != null && name.startsWith("set.click.offset:")) {
				String val = name.substring("set.click.offset:".length());
				String[] parts = val.split(",");
				clickOffsetX = Integer.parseInt(parts[0]);
				clickOffsetY = Integer.parseInt(parts[1]);
			}
		} catch (Exception e) {
			log.error("Cannot set click offset", e);
		}
		return null;
	}

	@Override
	public String getCssValue(String propertyName) {
		return null;
	}

	@Override
	public org.openqa.selenium.Point getLocation() {
		return new org.openqa.selenium.Point(x, y);
	}

	@Override
	public <X> X getScreenshotAs(org.openqa.selenium.OutputType<X> target) {
		return null;
	}

	@Override
	public org.openqa.selenium.Rectangle getRect() {
		// Selenium's Rectangle constructor takes height before width.
		return new org.openqa.selenium.Rectangle(x, y, height, width);
	}

	@Override
	public Dimension getSize() {
		return new Dimension(width, height);
	}

	@Override
	public String getTagName() {
		return null;
	}

	@Override
	public boolean isDisplayed() {
		return false;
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
		// Only the first argument is sent, and it must be a String; errors are logged, not thrown.
		WPGeneralMsg msg = WPDeviceManager.getInstance().setElementValue(device, this, (String) keysToSend[0]);
		checkMessage(msg, false);
	}

	public final void setValue(String text) {
		WPGeneralMsg msg = WPDeviceManager.getInstance().setElementValue(device, this, text);
		// Unlike sendKeys, an error reply here throws.
		checkMessage(msg, true);
	}
	
	public final String getValue() {
		String ret = null;
		String locator = WPDeviceManager.getInstance().buildElementLocator(this);
		WPCommandData cmdData = new WPCommandData(locator);
		// On an error reply the result stays null.
		WPGeneralMsg msg = WPDeviceManager.getInstance().sendJsonCommand(device, "/json/getValue", cmdData);
		checkMessage(msg, false);
		if (!msg.isError()) {
			ret = msg.getValue();
		}
		return ret;
	}

	@Override
	public void submit() {

	}

	/**
	 * Every error reply is logged; with ttt true it also throws a RuntimeException carrying the
	 * status description.
	 */
	public void checkMessage(WPGeneralMsg msg, boolean ttt) {
		if (msg.isError()) {
			log.error(msg);
			if (ttt) throw new RuntimeException(msg.getStatusDescription());
		}
	}



}
