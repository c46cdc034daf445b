/*
 * Presents a device-located object as a Selenium WebElement, finding it through
 * device.identifyObject with the stored method, value and index. The click, sendKeys and
 * fetchBounds methods each call identifyObject with a different mix of flags and text, then cache
 * the returned rectangle as point and size. The getLocation and getSize methods fetch bounds
 * lazily on first use. Most other WebElement methods return null or false, or do nothing.
 */
package com.torlelin.device.android;

import java.awt.Rectangle;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class AndroidWebElement implements WebElement {

    String method = null;
    String value = null;
    int index = 0;
    OldUiAutomatorDevice device = null;
    boolean displayed = false;
    boolean enabled = false;
    Dimension size = null;
    Point point = null;

    public AndroidWebElement(OldUiAutomatorDevice device, String method, String value, int index) {
        this.device = device;
        this.method = method;
        this.value = value;
        this.index = index;
    }

    public void clear() {
    }

    public void click() {
        Rectangle bounds;
        try {
            // Unlike fetchBounds and sendKeys, this call passes true as the fourth argument; each
            // call also refreshes the cached bounds.
            bounds = device.identifyObject(method, value, index, true, false, null);
        } catch (Exception e) {
            // WebElement methods declare no checked exceptions, so any failure is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
        point = new Point(bounds.x, bounds.y);
        size = new Dimension(bounds.width, bounds.height);
    }

    public WebElement findElement(By by) {
        return null;
    }

    public List<WebElement> findElements(By by) {
        return null;
    }

    public String getAttribute(String name) {
        return null;
    }

    public String getCssValue(String propertyName) {
        return null;
    }

    public Point getLocation() {
        // A null size marks "not yet fetched"; point and size are always assigned together, so
        // checking one covers both.
        if (size == null) {
            fetchBounds();
        }
        return point;
    }

    public Dimension getSize() {
        if (size == null) {
            fetchBounds();
        }
        return size;
    }

    public void fetchBounds() {
        Rectangle bounds = null;
        try {
            bounds = device.identifyObject(method, value, index, false, false, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        point = new Point(bounds.x, bounds.y);
        size = new Dimension(bounds.width, bounds.height);
    }

    public String getTagName() {
        return null;
    }

    public String getText() {
        return null;
    }

    public boolean isDisplayed() {
        // This only reports whether some earlier call has cached bounds; it never queries the
        // device itself.
        return size != null;
    }

    public boolean isEnabled() {
        return size != null;
    }

    public boolean isSelected() {
        return false;
    }

    public void sendKeys(CharSequence... keysToSend) {
        Rectangle bounds = null;
        try {
            // Only the first CharSequence is sent, and an empty argument list throws
            // ArrayIndexOutOfBoundsException before the device is contacted.
            bounds = device.identifyObject(method, value, index, false, true, keysToSend[0].toString());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        point = new Point(bounds.x, bounds.y);
        size = new Dimension(bounds.width, bounds.height);
    }

    public void submit() {
    }

    @Override
    public org.openqa.selenium.Rectangle getRect() {
        // getLocation may fetch the bounds, after which getSize reuses the cached size without a
        // second device call.
        return new org.openqa.selenium.Rectangle(getLocation(), getSize());
    }

    @Override
    public <X> X getScreenshotAs(org.openqa.selenium.OutputType<X> target) {
        return null;
    }
}
