package com.torlelin.device;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

/**
 * Bounds of a web view element in native coordinates. position and dimension stay null until
 * updateBounds runs, so getX, getY, getWidth and getHeight throw NullPointerException before that.
 */
public class NativeCoordinateSystem {

    /**
     * The device
     */
    protected Device device;

    /**
     * the web view element
     */
    protected WebElement webViewElement;

    protected Point position;

    protected Dimension dimension;

    /**
     * Ratio of native width to web context width. It stays 1 until updateBounds runs.
     */
    protected double scale = 1f;


    public NativeCoordinateSystem(Device device, WebElement webViewElement) {
        this.device = device;
        this.webViewElement = webViewElement;
    }


    protected WebElement getWebViewElement() {
        return webViewElement;
    }


    /**
     * @return the x position of the webview element
     */
    public int getX() {
        return position.x;
    }


    /**
     * @return the y position of the webview element
     */
    public int getY() {
        return position.y;
    }


    /**
     * @return the width dimension of the webview element
     */
    public int getWidth() {
        return dimension.width;
    }


    /**
     * @return the height dimension of the webview element
     */
    public int getHeight() {
        return dimension.height;
    }


    /**
     * Update the dimension bounds from the web view context
     *
     * @param context the webview context
     */
    public void updateBounds(WebCoordinates context) {
        dimension = computeDimension(context);
        // Dimension is computed first because scale depends on it. For example, an element 1080
        // wide over a context 360 wide gives 3.0. A context width of 0 gives Infinity or NaN, not
        // an exception.
        scale = dimension.width / (double) context.getWidth();
        position = computePosition(context);
    }

    /**
     * Subclasses may derive the position from the context. This version ignores the context.
     */
    public Point computePosition(WebCoordinates context) {
        return webViewElement.getLocation();
    }


    public Dimension computeDimension(WebCoordinates context) {
        return webViewElement.getSize();
    }


    /**
     * @return the scale from the web context coordinate system to this coordinate system
     */
    public double getScale() {
        return scale;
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
