/*
 * Returns an element's width and height as integers, taken from two separate property reads. Text
 * that is not a whole number, e.g. "12.5", makes Integer.parseInt throw.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.model.ElementProperty;
import com.google.common.collect.ImmutableMap;

public class GetSize extends PropertyCommand {
    @Override
    protected void doExecute() {
        String id = getStringValue("id");
        final String widthText = getProperty(id, ElementProperty.WIDTH);
        final String heightText = getProperty(id, ElementProperty.HEIGHT);
        final int width = Integer.parseInt(widthText), height = Integer.parseInt(heightText);
        setResult(ImmutableMap.of("width", width, "height", height));
    }
}
