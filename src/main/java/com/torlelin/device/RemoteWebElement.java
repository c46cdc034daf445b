/*
 * Adapts a UiAutomatorClient lookup to Selenium's WebElement interface. The element is described
 * by a lookup method, a value and an index. click, sendKeys and loadGeometry each pass these to
 * identifyElement with different flags and then cache the returned rectangle as point and size.
 * getLocation and getSize fetch the geometry lazily on first use, and getRect combines them.
 */
package com.torlelin.device;

import java.awt.Rectangle;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class RemoteWebElement implements WebElement {
	String method = null;
	String value = null;
	/**
	 * Passed unchanged to every identifyElement call, together with method and value.
	 */
	int index = 0;
	UiAutomatorClient executor = null;
	boolean displayed = false;
	boolean enabled = false;
	Dimension size = null;
	Point point = null;

	public RemoteWebElement(UiAutomatorClient executor, String method,
			String value, int index) {
		this.executor = executor;
		this.method = method;
		this.value = value;
		this.index = index;
	}

	@Override
	public void clear() {

	}

	@Override
	public void click() {
		Rectangle rect = null;
		try {
			// Same lookup as loadGeometry but with the fourth argument true; the returned
			// rectangle refreshes the cached geometry.
			rect = executor.identifyElement(method, value, index, true, false, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		point = new Point(rect.x, rect.y);
		size = new Dimension(rect.width, rect.height);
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
		return null;
	}

	@Override
	public String getCssValue(String propertyName) {
		return null;
	}

	@Override
	public Point getLocation() {
		// Geometry is fetched on first access and reused until click or sendKeys replaces it.
		if (size == null) {
			loadGeometry();
		}
		return point;
	}

	@Override
	public Dimension getSize() {
		if (size == null) {
			loadGeometry();
		}
		return size;
	}

	public void loadGeometry() {
		Rectangle rect = null;
		try {
			// Both flags false; any failure is rethrown wrapped in RuntimeException.
			rect = executor.identifyElement(method, value, index, false, false,
					null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		point = new Point(rect.x, rect.y);
		size = new Dimension(rect.width, rect.height);
	}

	@Override
	public String getTagName() {
		return null;
	}

	@Override
	public String getText() {
		return null;
	}

	@Override
	public boolean isDisplayed() {
		// Reports whether geometry has been fetched yet, not a fresh device check; isEnabled works
		// the same way.
		return size != null;
	}

	@Override
	public boolean isEnabled() {
		return size != null;
	}

	@Override
	public boolean isSelected() {
		return false;
	}

	@Override
	public void sendKeys(CharSequence... keysToSend) {
		Rectangle rect = null;
		try {
			// Only the first CharSequence is sent, with the fifth argument true.
			rect = executor.identifyElement(method, value, index, false, true,
					keysToSend[0].toString());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		point = new Point(rect.x, rect.y);
		size = new Dimension(rect.width, rect.height);
	}

	@Override
	public void submit() {

	}

	@Override
	public org.openqa.selenium.Rectangle getRect() {
		// May trigger a device lookup through getLocation.
		return new org.openqa.selenium.Rectangle(getLocation(), getSize());
	}

	@Override
	public <X> X getScreenshotAs(org.openqa.selenium.OutputType<X> target) {
		return null;
	}
}
