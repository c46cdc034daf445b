package com.torlelin.image;

import com.torlelin.device.dump.ViewNode;
import com.torlelin.device.mirror.Screen;

import java.awt.Point;
import java.awt.Rectangle;

import org.openqa.selenium.WebElement;

/**
 * An element found on a screen: its bounds, the point that is clicked (its center unless set
 * otherwise), the screen it was found on and, on hybrid applications, the web element under it
 * (a HybridWebElement), or the dump node that a native search found.
 */
public class IdentifiedElement implements OverlayImage {

	private final Screen screen;
	private final Point topLeft;
	private final int width;
	private final int height;
	private Point clickPoint;
	private String text;
	private WebElement hybridElement;
	private ViewNode searchElement;
	private int color;
	private int secondaryColor;
	private String colorName;
	private String secondaryColorName;
	private String font;
	private int fontSize;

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

	@Override
	public Point getSource() {
		return topLeft;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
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

	public ViewNode getSearchElement() {
		return searchElement;
	}

	public void setSearchElement(ViewNode searchElement) {
		this.searchElement = searchElement;
	}

	/**
	 * The text colour (RGB) the element was found with, and the background colour.
	 */
	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getSecondaryColor() {
		return secondaryColor;
	}

	public void setSecondaryColor(int secondaryColor) {
		this.secondaryColor = secondaryColor;
	}

	/**
	 * The names of the two colours, or null when not known.
	 */
	public String getColorName() {
		return colorName;
	}

	public void setColorName(String colorName) {
		this.colorName = colorName;
	}

	public String getSecondaryColorName() {
		return secondaryColorName;
	}

	public void setSecondaryColorName(String secondaryColorName) {
		this.secondaryColorName = secondaryColorName;
	}

	/**
	 * The font of the element's text, or null when not known, and its size.
	 */
	public String getFont() {
		return font;
	}

	public void setFont(String font) {
		this.font = font;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	/**
	 * The web element under the bounds, on hybrid applications; else null.
	 */
	public WebElement getElement() {
		return hybridElement;
	}

	public Rectangle asRectangle() {
		return new Rectangle(topLeft.x, topLeft.y, width, height);
	}

	public IdentifiedElement copy() {
		IdentifiedElement copy = new IdentifiedElement(screen, new Rectangle(topLeft.x, topLeft.y, width, height));
		copy.clickPoint = clickPoint;
		copy.text = text;
		copy.hybridElement = hybridElement;
		copy.searchElement = searchElement;
		copy.color = color;
		copy.secondaryColor = secondaryColor;
		copy.colorName = colorName;
		copy.secondaryColorName = secondaryColorName;
		copy.font = font;
		copy.fontSize = fontSize;
		return copy;
	}

	@Override
	public String toString() {
		return (text != null ? "'" + text + "' " : "") + "[" + topLeft.x + "," + topLeft.y + " " + width + "x" + height + "]";
	}
}
