/*
 * Returns true when the element's SELECTED property equals "true" ignoring case; null or any other
 * text gives false.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.context.ElementAttribute;

public class IsDisplayedCommand extends ElementPropertyCommand {
    @Override
    protected void doExecute() {
        String elemId = getFirstString("id");
        String selected = getElementProperty(elemId, ElementAttribute.SELECTED);
        setResult("true".equalsIgnoreCase(selected));
    }
}
