/*
 * Returns true only when the element's enabled property text equals "true" ignoring case; any
 * other text, such as "1" or "yes", gives false.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.model.ElementProperty;

public class IsEnabled extends PropertyCommand {
    @Override
    protected void doExecute() {
        String id = getStringValue("id");
        final String isEnabled = getProperty(id, ElementProperty.ENABLED);
        setResult("true".equalsIgnoreCase(isEnabled));
    }
}
