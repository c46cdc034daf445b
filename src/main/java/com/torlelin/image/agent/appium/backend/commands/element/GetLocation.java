/*
 * Reads an element's X and Y properties as text and returns them as integers under the keys "x"
 * and "y". Each property read repeats the element lookup, and text that is not an integer makes
 * Integer.parseInt throw.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.model.ElementProperty;
import com.google.common.collect.ImmutableMap;

public class GetLocation extends PropertyCommand {
    @Override
    protected void doExecute() {
        String id = getStringValue("id");
        final String xText = getProperty(id, ElementProperty.X);
        final String yText = getProperty(id, ElementProperty.Y);
        final int x = Integer.parseInt(xText), y = Integer.parseInt(yText);
        setResult(ImmutableMap.of("x", x, "y", y));
    }


}
