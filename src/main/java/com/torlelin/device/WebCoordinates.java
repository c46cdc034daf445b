/*
 * Holds one web element's rectangle together with the web view's scroll state and device pixel
 * ratio, plus the dump element it came from. All values are set in the constructor except the
 * visible rectangle, which setVisibleRect adds later.
 */
package com.torlelin.device;

import com.torlelin.image.agent.android.adb.screen.ui.WebDumpElement;

import java.awt.Rectangle;

public class WebCoordinates {
	
	Rectangle bounds = new Rectangle();
	
	int scrollOffset = 0;

	boolean scrolled = false;
	
	/**
	 * -1 only until the constructor overwrites it with the given ratio.
	 */
	double devicePixelRatio = -1;

	/**
	 * Stays null until setVisibleRect is called.
	 */
	Rectangle visibleRect = null;
	
	private WebDumpElement element = null;
	
	/**
	 * WebCoordinate system - used to indicate the coordinate system in web view if scroll was made.
	 * @param left
	 * @param top
	 * @param width
	 * @param height
	 * @param scrolled - was scrolled
	 * @param scroll
	 * @param devicePixelRatio
	 * @param node
	 */
	protected WebCoordinates(int left, int top, int width, int height, boolean scrolled, int scroll, double devicePixelRatio, WebDumpElement node){
		bounds.x = left;
		bounds.y = top;
		bounds.width = width;
		bounds.height = height;
		this.devicePixelRatio = devicePixelRatio;
		this.scrolled = scrolled;
		this.scrollOffset = scroll;
		this.element = node;
	}
	
	protected boolean isScrolled() {
		return scrolled;
	}
	
	protected void setVisibleRect(Rectangle rect){
		this.visibleRect = rect;
	}

	protected WebDumpElement getElement(){
		return element;
	}
	
	public int getWidth() {
		return bounds.width;
	}

	public int getHeight() {
		return bounds.height;
	}
	
	/**
	 * Returns the internal Rectangle itself, so a caller that changes it also changes this
	 * object's bounds and every getter based on it.
	 */
	public Rectangle getBounds(){
		return bounds;
	}

	public int getY() {
		return bounds.y;
	}

	public int getX() {
		return bounds.x;
	}
	
	public double getDevicePixelRatio(){
		return devicePixelRatio;
	}
	
	public int getScrollOffset(){
		return scrollOffset;
	}
	
	public String toString(){
		StringBuilder builder = new StringBuilder();
		builder.append("Web Coordinate system, ");
		builder.append("rectangel: " + bounds + ", ");
		// The offset is printed only when the scrolled flag is set.
		builder.append(scrolled ? "is scrolled by " + scrollOffset : "not scrolled");
		return builder.toString();
	}
	
}
