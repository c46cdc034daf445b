/*
 * Holds the state for mapping one web element's dump coordinates to the device: setElement picks
 * the coordinate strategy, setDump records the dump geometry and hands it to that strategy, and
 * the translate methods pass both plus scaleX and scaleY to CoordinateConverter. setElement must
 * come before setDump, and setDump before applyRectangle, the translate methods and
 * getDumpRectangle, since each dereferences a field that starts null.
 */
package com.torlelin.device;

import com.torlelin.image.agent.android.adb.screen.ui.WebDumpElement;

import java.awt.Rectangle;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class WebElementMapper {
    private AbstractDevice device;
    private NativeCoordinateSystem strategy = null;
    private WebCoordinates dumpElement = null;
    private double scaleX;
    private double scaleY;

    public WebElementMapper(AbstractDevice device) {
        this.device = device;
        scaleX = 1d;
        scaleY = 1d;
    }


    /**
     * Android devices get a plain NativeCoordinateSystem; iOS devices use
     * NativeWebViewElement.create while the screen is on and a WebViewElement otherwise. Calling
     * it again replaces the strategy but keeps the current dump.
     */
    public void setElement(WebElement wel) {
        boolean isIos = device.getDeviceType().equals(DeviceType.IOS) || device.getDeviceType().equals(DeviceType.IOS_APP);
        if (!isIos) {
            // this is android default mapping.
            strategy = new NativeCoordinateSystem(device, wel);
        } else {
            if (device.isScreenOn()) {
                strategy = NativeWebViewElement.create(device, wel);
            } else {
                strategy = new WebViewElement(device, wel);
            }
        }
    }

    /**
     * Replaces any earlier dump coordinates and passes the new ones to the current strategy's
     * updateBounds.
     */
    public void setDump(int chromeSystemOffsetLeft, int chromeSystemOffsetTop, int dumpWidth, int dumpHeight, boolean dontApplyScale, int tag, double scale, WebDumpElement dumpElement) {
        this.dumpElement = new WebCoordinates(chromeSystemOffsetLeft, chromeSystemOffsetTop, dumpWidth, dumpHeight, dontApplyScale, tag, scale, dumpElement);
        strategy.updateBounds(this.dumpElement);
    }

    public void applyRectangle(Rectangle visibleRectangle) {
        dumpElement.setVisibleRect(visibleRectangle);
    }

    /**
     * Multipliers applied last in every translate call; both start at 1.0, which leaves results
     * unchanged.
     */
    public void setScale(double scaleX, double scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public Point translatePoint(Integer x, Integer y) {
        Point sourcePoint = new Point(x, y);
        return CoordinateConverter.translatePoint(strategy, dumpElement, scaleX, scaleY, sourcePoint);
    }

    public Dimension translateDimension(Integer x, Integer y) {
        Dimension sourceDimension = new Dimension(x, y);
        return CoordinateConverter.translateDimension(strategy, dumpElement, scaleX, scaleY, sourceDimension);
    }

    public Rectangle translateRectangle(Rectangle sourceRect) {
        return CoordinateConverter.translateRectangle(strategy, dumpElement, scaleX, scaleY, sourceRect);
    }

    public Rectangle toLocalRectangle(Rectangle clientRect) {
        return CoordinateConverter.toLocalRectangle(strategy, clientRect);
    }

    public double getScale() {
        return strategy.getScale();
    }

    public Rectangle getDumpRectangle() {
        return dumpElement.getBounds();
    }

    public WebElement getWebViewElement() {
        return strategy.getWebViewElement();
    }
}
