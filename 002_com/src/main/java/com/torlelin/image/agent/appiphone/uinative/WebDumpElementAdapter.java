package com.torlelin.image.agent.appiphone.uinative;

import com.torlelin.image.agent.android.adb.screen.ui.WebDump;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpElement;

import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

/**
 * Read-only view of a dump element. Only text, location and size come from the dump; actions do
 * nothing, queries return null or false, and isDisplayed is always true.
 */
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
		// scaleX=2, offsetX=10 gives 110.
		int posX = this.screen.offsetX + (int) (this.dumpElement.x / this.screen.scaleX);
		int posY = this.screen.offsetY + (int) (this.dumpElement.y / this.screen.scaleY);
		return new Point(posX, posY);
	}

	@Override
	public Dimension getSize() {
		// Size is scaled but not offset: w=101, scaleX=2 gives 50.
		int width = (int) (this.dumpElement.w / this.screen.scaleX);
		int heigth = (int) (this.dumpElement.h / this.screen.scaleY);
		return new Dimension(width, heigth);
	}

	@Override
	public String getCssValue(String propertyName) {
		return null;
	}
}
