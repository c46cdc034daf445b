/*
 * Returns true when the element's ENABLED property equals "true" ignoring case; null or any other
 * text gives false.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.context.ElementAttribute;

public class IsEnabledCommand extends ElementPropertyCommand {
    @Override
    protected void doExecute() {
        String elemId = getFirstString("id");
        String enabled = getElementProperty(elemId, ElementAttribute.ENABLED);
        setResult("true".equalsIgnoreCase(enabled));
    }
}
