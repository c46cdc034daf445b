package com.torlelin.image;

import com.torlelin.device.mirror.Screen;

import java.awt.Point;
import java.awt.Rectangle;

import org.openqa.selenium.WebElement;

/**
 * An element found on a screen: its bounds, the point that is clicked (its center unless set
 * otherwise), the screen it was found on and, on hybrid applications, the web element under it
 * (a HybridWebElement).
 */
public class IdentifiedElement {

	private final Screen screen;
	private final Point topLeft;
	private final int width;
	private final int height;
	private Point clickPoint;
	private String text;
	private WebElement hybridElement;

	public IdentifiedElement(Screen screen, Rectangle bounds) {
		this.screen = screen;
		this.topLeft = bounds.getLocation();
		this.width = bounds.width;
		this.height = bounds.height;
	}

	public Screen getScreen() {
		return screen;
	}

	public Point getTopLeft() {
		return topLeft;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public Point getCenter() {
		return new Point(topLeft.x + width / 2, topLeft.y + height / 2);
	}

	public Point getClickPoint() {
		return clickPoint != null ? clickPoint : getCenter();
	}

	public void setClickPoint(Point clickPoint) {
		this.clickPoint = clickPoint;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public WebElement getHybridElement() {
		return hybridElement;
	}

	public void setHybridElement(WebElement hybridElement) {
		this.hybridElement = hybridElement;
	}

	@Override
	public String toString() {
		return (text != null ? "'" + text + "' " : "") + "[" + topLeft.x + "," + topLeft.y + " " + width + "x" + height + "]";
	}
}
