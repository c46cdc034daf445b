/*
 * Builds an element rectangle from four separate property reads (width, height, x, y), each of
 * which repeats the element lookup. Each text is parsed to an int, so a value such as "10.5"
 * throws NumberFormatException. The returned map keeps the key order x, y, width, height.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.model.ElementProperty;
import com.google.common.collect.ImmutableMap;

public class GetRect extends PropertyCommand {
    @Override
    protected void doExecute() {
        String id = getStringValue("id");
        final String widthText = getProperty(id, ElementProperty.WIDTH);
        final String heightText = getProperty(id, ElementProperty.HEIGHT);
        final String xText = getProperty(id, ElementProperty.X);
        final String yText = getProperty(id, ElementProperty.Y);
        final int width = Integer.parseInt(widthText), height = Integer.parseInt(heightText), x = Integer.parseInt(xText), y = Integer.parseInt(yText);
        setResult(ImmutableMap.of("x", x, "y", y, "width", width, "height", height));
    }
}
