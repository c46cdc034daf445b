/*
 * Clicks the element looked up by the "id" parameter, addressing it through its context's session
 * id and its element id.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.model.Element;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class ClickElement extends BaseCommand {
    @Override
    protected void doExecute() {
        final Element element = findElement(getStringValue("id"));
        final String sessionId = element.getContext().getSessionId();
        controller.click(sessionId, element.getElementId(), 0, 1);
    }
}
