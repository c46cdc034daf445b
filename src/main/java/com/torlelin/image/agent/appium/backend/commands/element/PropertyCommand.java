/*
 * Serves as the base for element commands that read one value through the controller. Both helpers
 * look up the element by id, request a named property in the element's session, and return the
 * "text" entry of the reply as a string.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.model.Element;
import com.torlelin.image.agent.appium.backend.model.AttributeName;
import com.torlelin.image.agent.appium.backend.model.ElementProperty;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

abstract class PropertyCommand extends BaseCommand {
    /**
     * Every call repeats the element lookup, so a command that reads several properties does one
     * lookup per property.
     */
    protected String getProperty(String id, ElementProperty property) {
        final Element element = findElement(id);
        return controller.elementGetProperty(element.getContext().getSessionId(), element.getElementId(), 0, property.name)
                .get("text").toString();
    }

    protected String getAttribute(String id, AttributeName attributeName) {
        final Element element = findElement(id);
        // The element's context decides which property an attribute name maps to, so the same
        // attribute can read a different property in each context.
        ElementProperty property = element.getContext().toProperty(attributeName);
        return controller.elementGetProperty(element.getContext().getSessionId(), element.getElementId(), 0, property.name)
                .get("text").toString();
    }
}
