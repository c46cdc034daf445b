package com.torlelin.device;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class NativeCoordinates {
	protected Device device;
	protected WebElement webViewElement;
	protected Point position;
	protected Dimension dimension;
	protected double scaleRatio = 1;

	public NativeCoordinates(Device device, WebElement element) {
		this.device = device;
		this.webViewElement = element;
	}

	protected WebElement getWebViewElement() {
		return webViewElement;
	}

	/**
	 * position stays null until updateFrom runs, so this throws NullPointerException before then.
	 */
	public int getX() {
		return position.x;
	}

	public int getY() {
		return position.y;
	}

	/**
	 * The size is read first because the ratio depends on it, e.g. a webview width of 1080 over a
	 * web width of 360 gives 3.0. A web width of 0 gives an infinite ratio, not an exception.
	 */
	public void updateFrom(WebCoordinates webCoords) {
		this.dimension = getWebViewSize();
		this.scaleRatio = (double) this.dimension.width / (double) webCoords.getWidth();
		this.position = getWebViewLocation(webCoords);
	}

	/**
	 * The location of the web element holding the webview. Could be overridden
	 * for platform specific usage.
	 * 
	 * @param webCoords
	 */
	public Point getWebViewLocation(WebCoordinates webCoords) {
		return webViewElement.getLocation();
	}

	/**
	 * The size of the web element holding the webview. Could be overridden for
	 * platform specific usage.
	 */
	public Dimension getWebViewSize() {
		return webViewElement.getSize();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Native coordinate system, ");
		sb.append("with web element " + webViewElement);
		sb.append("position: " + position);
		sb.append("dimension: " + dimension);
		return sb.toString();
	}
}
