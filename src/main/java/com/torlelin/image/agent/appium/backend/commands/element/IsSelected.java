/*
 * Returns true only when the element's selected property text equals "true" ignoring case; any
 * other text, such as "1", gives false.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.model.ElementProperty;

public class IsSelected extends PropertyCommand {
    @Override
    protected void doExecute() {
        String id = getStringValue("id");
        final String isSelected = getProperty(id, ElementProperty.SELECTED);
        setResult("true".equalsIgnoreCase(isSelected));
    }
}
