/*
 * Converts rectangles between web dump coordinates and device coordinates using a
 * NativeCoordinateSystem's origin (getX, getY) and scale, an optional visible rectangle from
 * WebCoordinates and the caller's scaleX and scaleY multipliers. Every result is truncated toward
 * zero by the int casts.
 */
package com.torlelin.device;

import java.awt.Rectangle;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;

public class CoordinateConverter {

    /**
     * Adds the visible rectangle's origin, multiplies by strategy.scale, adds the strategy origin,
     * then applies scaleX/scaleY: origin (0, 200), scale 2, visible origin (0, 50), point (10, 20)
     * and multipliers 1 give (20, 340).
     */
    public static Point translatePoint(NativeCoordinateSystem strategy, WebCoordinates dumpElement, double scaleX, double scaleY, Point sourcePoint) {
        int xOffset = 0, yOffset = 0;
        if (dumpElement.visibleRect != null) {
            xOffset = dumpElement.visibleRect.x;
            yOffset = dumpElement.visibleRect.y;
        }
        int x = (int) ((strategy.getX() + ((xOffset + sourcePoint.x) * strategy.scale)) * scaleX);
        int y = (int) ((strategy.getY() + ((yOffset + sourcePoint.y) * strategy.scale)) * scaleY);
        return new Point(x,y);
    }

    /**
     * When a visible rectangle is set, its size replaces sourceDimension entirely.
     */
    public static Dimension translateDimension(NativeCoordinateSystem strategy, WebCoordinates dumpElement, double scaleX, double scaleY, Dimension sourceDimension) {
        int xOffset = dumpElement.visibleRect != null ? dumpElement.visibleRect.width : sourceDimension.width;
        int yOffset = dumpElement.visibleRect != null ? dumpElement.visibleRect.height : sourceDimension.height;
        int x = (int) (xOffset * strategy.scale * scaleX);
        int y = (int) (yOffset * strategy.scale * scaleY);
        return new Dimension(x,y);
    }

    public static Rectangle translateRectangle(NativeCoordinateSystem strategy, WebCoordinates dumpElement, double scaleX, double scaleY, Rectangle sourceRect) {
        Point outPoint = CoordinateConverter.translatePoint(strategy, dumpElement, scaleX, scaleY, new Point(sourceRect.x, sourceRect.y));
        Dimension outDimension = CoordinateConverter.translateDimension(strategy, dumpElement, scaleX, scaleY, new Dimension(sourceRect.width, sourceRect.height));
        return new Rectangle(outPoint.x, outPoint.y, outDimension.width, outDimension.height);
    }


    /**
     * Subtracts the strategy origin and multiplies by strategy.scale; neither the visible
     * rectangle nor scaleX/scaleY is involved.
     */
    public static Rectangle toLocalRectangle(NativeCoordinateSystem strategy, Rectangle clientRect) {
        int x = (int) ((clientRect.x - strategy.getX()) * strategy.scale);
        int y = (int) ((clientRect.y - strategy.getY()) * strategy.scale);
        int width = (int) (clientRect.width * strategy.scale);
        int height = (int) (clientRect.height * strategy.scale);
        return new Rectangle(x,y,width,height);
    }
}
