/*
 * Computes the position and size of an iOS web view element. In landscape, when the page's
 * viewport meta lacks viewport-fit=cover, it narrows both by a fixed inset on each side.
 */
package com.torlelin.device;

import com.torlelin.image.agent.android.adb.screen.ui.WebDumpElement;

import java.awt.Rectangle;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

class IosWebViewElement extends NativeWebViewElement {

    protected IosWebViewElement(Device device, WebElement webViewElement) {
		super(device, webViewElement);
	}
    
    @Override
    public Point computePosition(WebCoordinates webCoordinates) {
    	// The position comes from the element's bounds, read by casting to ChromeWebElement.
    	Rectangle elementBounds = ((ChromeWebElement)webViewElement).getBounds();
    	Point elementLocation = new Point(elementBounds.x, elementBounds.y);
        return shouldOffsetForViewport(webCoordinates) ? shiftPoint(elementLocation) : elementLocation;
    }

    @Override
    public Dimension computeDimension(WebCoordinates webCoordinates) { 
        Dimension computeDimension = super.computeDimension(webCoordinates);
        return shouldOffsetForViewport(webCoordinates) ? shrinkSize(computeDimension) : computeDimension;
    }

    private int getInsetWidth() {
        return 132;
    }
    
    /**
     * For example, x 0 and width 896 become x 132 and width 632, because the width loses the inset
     * on each side.
     */
    private Point shiftPoint(Point point) {
        return new Point(point.x + getInsetWidth(), point.y);
    }
    
    private Dimension shrinkSize(Dimension dimension) {
        return new Dimension(dimension.width - getInsetWidth() * 2, dimension.height);
    }
    
    /**
     * Portrait mode, a null element or an absent viewport meta means no offset is applied.
     */
    private boolean shouldOffsetForViewport(WebCoordinates webCoordinates) {
        boolean landscape = device.isLandscape();
        if (landscape) {
        	WebDumpElement element = webCoordinates.getElement();
            if (element != null && element.getIosMetaViewPort() != null) {
                return !element.getIosMetaViewPort().contains("viewport-fit=cover");   
            }
        }
        return false;
    }
}
