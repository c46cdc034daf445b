package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.context.ElementAttribute;
import com.google.common.collect.ImmutableMap;

/**
 * Returns an element's width and height as integers in a map, read as string properties.
 */
public class GetSizeCommand extends ElementPropertyCommand {
    @Override
    protected void doExecute() {
        String elemId = getFirstString("id");
        String width = getElementProperty(elemId, ElementAttribute.WIDTH);
        String height = getElementProperty(elemId, ElementAttribute.HEIGHT);
        // Text such as "10.5", or null, throws NumberFormatException before any result is set.
        int widthInt = Integer.parseInt(width);
        int heightInt = Integer.parseInt(height);
        setResult(
                ImmutableMap.of("width", widthInt, "height", heightInt));
    }
}
