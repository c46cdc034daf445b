/*
 * Presents one element of a web dump as a read-only Selenium WebElement. Text comes straight from
 * the dump element. Location and size are dump coordinates divided by the screen's scale, and only
 * the location is shifted by the screen's origin. Element screenshots throw an
 * UnsupportedCommandException.
 */
package com.torlelin.image.agent.appiphone.uinative;

import com.torlelin.image.agent.android.adb.screen.ui.WebDump;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpElement;

import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public final class WebDumpElementAdapter implements WebElement {
	
	private WebDump screen;
	private WebDumpElement dumpElement;
	
	public WebDumpElementAdapter(final WebDumpElement dumpElement, final WebDump screen) {
		super();
		this.dumpElement = dumpElement;
		this.screen = screen;
	}

	@Override
	public void click() {
	}

	@Override
	public void submit() {
	}

	@Override
	public void sendKeys(CharSequence... keysToSend) {
	}

	@Override
	public void clear() {}

	@Override
	public String getTagName() {
		return null;
	}

	@Override
	public String getAttribute(String name) {
		return null;
	}

	@Override
	public boolean isSelected() {
		return false;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public String getText() {
		return this.dumpElement.text;
	}

	@Override
	public List<WebElement> findElements(By by) {
		return null;
	}

	@Override
	public WebElement findElement(By by) {
		return null;
	}

	@Override
	public boolean isDisplayed() {
		return true;
	}

	@Override
	public Point getLocation() {
		// Dump coordinates are divided by the scale, truncated, then shifted by the offset: x=200,
		// scale=2, originX=10 gives 110.
		int posX = this.screen.originX + (int) (this.dumpElement.x / this.screen.scale);
		int posY = this.screen.originY + (int) (this.dumpElement.y / this.screen.scale);
		return new Point(posX, posY);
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
		// The rectangle gets the origin offset through getLocation, while its size from getSize is
		// scaled only.
		return new org.openqa.selenium.Rectangle(getLocation(), getSize());
	}

	@Override
	public Dimension getSize() {
		// Size is scaled but not offset: w=101, scale=2 gives 50.
		int width = (int) (this.dumpElement.w / this.screen.scale);
		int heigth = (int) (this.dumpElement.h / this.screen.scale);
		return new Dimension(width, heigth);
	}

	@Override
	public String getCssValue(String propertyName) {
		return null;
	}
}
