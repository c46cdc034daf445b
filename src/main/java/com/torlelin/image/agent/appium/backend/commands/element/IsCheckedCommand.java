/*
 * Returns true only when the element's on-screen property is "true" and its hidden property is
 * blank or "false", both compared ignoring case.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.backend.context.ElementAttribute;

import org.apache.commons.lang3.StringUtils;

public class IsCheckedCommand extends ElementPropertyCommand {
    @Override
    protected void doExecute() {
        String elemId = getFirstString("id");
        String onScreen = getElementProperty(elemId, ElementAttribute.ON_SCREEN);
        String hidden = getElementProperty(elemId, ElementAttribute.HIDDEN);
        boolean displayedTrue = "true".equalsIgnoreCase(onScreen);
        // a missing hidden value counts as not hidden
        boolean notHidden = StringUtils.isBlank(hidden) || "false".equalsIgnoreCase(hidden);
        // For example, on-screen "TRUE" with hidden "" gives true, while hidden "yes" gives false.
        setResult(displayedTrue && notHidden);
    }
}
