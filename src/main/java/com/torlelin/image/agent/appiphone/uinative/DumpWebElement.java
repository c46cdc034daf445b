/*
 * Lets code that expects a Selenium WebElement read a captured view-dump node without calling the
 * device. getLocation, getSize and getRect all read the node's bounds, and getText reads its
 * "text" property.
 */
package com.torlelin.image.agent.appiphone.uinative;

import com.torlelin.device.dump.ViewNode;

import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

/**
 * Read-only WebElement over a dump node. Location, size and text come from the node. Actions do
 * nothing and checks return false or null.
 */
class DumpWebElement implements WebElement {
	
	/**
	 * Every getter reads this node when it is called, so passing null to the constructor makes the
	 * position and text getters throw.
	 */
	private ViewNode dump;

	public DumpWebElement(ViewNode dump) {
		this.dump = dump;
	}

	@Override
	public void clear() {
	}

	@Override
	public void click() {
	}

	@Override
	public WebElement findElement(By arg0) {
		return null;
	}

	@Override
	public List<WebElement> findElements(By arg0) {
		// Returns null rather than an empty list, so callers must check for null before iterating.
		return null;
	}

	@Override
	public String getAttribute(String arg0) {
		return null;
	}

	@Override
	public String getCssValue(String arg0) {
		return null;
	}

	@Override
	public Point getLocation() {
		return new Point(dump.getBounds().x, dump.getBounds().y);
	}

	@Override
	public Dimension getSize() {
		// Example: bounds (10,20,30,40) give size 30x40, and getLocation gives (10,20).
		return new Dimension(dump.getBounds().width, dump.getBounds().height);
	}

	@Override
	public org.openqa.selenium.Rectangle getRect() {
		return new org.openqa.selenium.Rectangle(getLocation(), getSize());
	}

	@Override
	public <X> X getScreenshotAs(org.openqa.selenium.OutputType<X> target) {
		return null;
	}

	@Override
	public String getTagName() {
		return null;
	}

	@Override
	public String getText() {
		return dump.getPropertyValue("text");
	}

	@Override
	public boolean isDisplayed() {
		// Returns false for every node, even one that is visible in the dump.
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
	public void sendKeys(CharSequence... arg0) {
	}

	@Override
	public void submit() {
	}

}
