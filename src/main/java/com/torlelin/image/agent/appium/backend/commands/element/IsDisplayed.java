/*
 * Combines two property reads into one boolean. The displayed text must equal "true" in any case,
 * and the visibility text is checked as well. For example, displayed "TRUE" with visibility ""
 * gives true, while displayed "TRUE" with visibility "true" gives false.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.model.ElementProperty;

import org.apache.commons.lang3.StringUtils;

public class IsDisplayed extends PropertyCommand {
    @Override
    protected void doExecute() {
        String id = getStringValue("id");
        final String isDisplayedText = getProperty(id, ElementProperty.DISPLAYED);
        final String visibilityText = getProperty(id, ElementProperty.VISIBILITY);


        // displayed only when the visibility value is blank or "false"
        boolean isDisplayed = "true".equalsIgnoreCase(isDisplayedText)&&(StringUtils.isBlank(visibilityText) ||"false".equalsIgnoreCase(visibilityText));

        setResult(isDisplayed);
    }
}
