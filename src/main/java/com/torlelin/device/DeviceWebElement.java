/*
 * Acts as a WebElement for a device UI element that is located by a method, value and index
 * through UiAutomatorDriver.identifyRect, with only its geometry kept locally. click, sendKeys and
 * refresh each call identifyRect with different flags and cache the returned rectangle as point
 * and size. getLocation and getSize fetch that rectangle lazily, and isDisplayed and isEnabled
 * only report whether it has been cached. Lookup failures surface as a RuntimeException wrapping
 * the driver's exception.
 */
package com.torlelin.device;

import java.awt.Rectangle;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public final class DeviceWebElement implements WebElement {
	private String method = null;
	private String value = null;
	private int index = 0;
	private UiAutomatorDriver agent = null;
	/**
	 * size and point are always set together, so either being null means no rectangle has been
	 * fetched yet.
	 */
	private Dimension size = null;
	private Point point = null;
	
	public DeviceWebElement(UiAutomatorDriver driver, String method, String value, int index) {
		this.agent = driver;
		this.method = method;
		this.value = value;
		this.index = index;
	}
	
	@Override
	public final void clear() {
	}

	@Override
	public final void click() {
		Rectangle rect;
		try {
			// The fourth argument true is what sets click apart from refresh, and the returned
			// rectangle replaces the cached geometry.
			rect = this.agent.identifyRect(this.method, this.value, this.index,true,false,null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		this.point = new Point(rect.x, rect.y);
		this.size = new Dimension(rect.width, rect.height);
	}

	@Override
	public final WebElement findElement(By by) {
		return null;
	}

	@Override
	public final List<WebElement> findElements(By by) {
		return null;
	}

	@Override
	public final String getAttribute(String name) {
		return null;
	}

	@Override
	public final String getCssValue(String propertyName) {
		return null;
	}

	@Override
	public final Point getLocation() {
		// Testing size is enough because point is assigned alongside it, so getRect triggers at
		// most one refresh.
		if (this.size == null) {
			this.refresh();
		}
		return this.point;
	}

	@Override
	public final Dimension getSize() {
		if (this.size == null) {
			this.refresh();
		}
		return this.size;
	}

	@Override
	public final org.openqa.selenium.Rectangle getRect() {
		return new org.openqa.selenium.Rectangle(getLocation(), getSize());
	}

	public final void refresh() {
		Rectangle rect;
		try {
			rect = this.agent.identifyRect(this.method, this.value, this.index,false,false,null);
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		this.point = new Point(rect.x, rect.y);
		this.size = new Dimension(rect.width, rect.height);
	}

	@Override
	public final String getTagName() {
		// not implemented
		return null;
	}

	@Override
	public final String getText() {
		// not implemented
		return null;
	}

	@Override
	public final boolean isDisplayed() {
		// True only after some identifyRect call has succeeded on this instance; nothing here
		// queries the device.
		if (this.size != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final boolean isEnabled() {
		if (this.size != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final boolean isSelected() {
		// not implemented
		return false;
	}

	@Override
	public final void sendKeys(CharSequence... keysToSend) {
		Rectangle rect;
		try {
			// Only the first char sequence is sent, passed with the fifth flag true, so at least
			// one sequence must be given or indexing fails.
			rect = this.agent.identifyRect(this.method, this.value, this.index,false,true,keysToSend[0].toString());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		this.point = new Point(rect.x, rect.y);
		this.size = new Dimension(rect.width, rect.height);
		
	}

	@Override
	public final void submit() {
	}

	@Override
	public final <X> X getScreenshotAs(OutputType<X> target) {
		// not implemented
		return null;
	}
}
