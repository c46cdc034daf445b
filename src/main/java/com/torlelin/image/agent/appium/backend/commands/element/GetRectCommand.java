/*
 * Returns an element's x, y, width and height as integers in one map, reading each as a separate
 * string property.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.context.ElementAttribute;
import com.google.common.collect.ImmutableMap;

public class GetRectCommand extends ElementPropertyCommand {
    @Override
    protected void doExecute() {
        String elemId = getFirstString("id");
        String width = getElementProperty(elemId, ElementAttribute.WIDTH);
        String height = getElementProperty(elemId, ElementAttribute.HEIGHT);
        String x = getElementProperty(elemId, ElementAttribute.X);
        String y = getElementProperty(elemId, ElementAttribute.Y);
        // All four parses happen before setResult, so a single non-integer or null value throws
        // NumberFormatException and leaves no partial result.
        int widthInt = Integer.parseInt(width);
        int heightInt = Integer.parseInt(height);
        int xCoordinate = Integer.parseInt(x);
        int yCoordinate = Integer.parseInt(y);

        setResult(
                ImmutableMap.of("x", xCoordinate, "y", yCoordinate,
                        "width", widthInt, "height", heightInt));
    }
}
