/*
 * Types the joined "value" parameter into the element found by id. In non-native contexts it then
 * closes the keyboard.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.model.Element;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class SetText extends BaseCommand {
    @Override
    protected void doExecute() {
        Element element = findElement(getStringValue("id"));
        String text = getJoinedString("value");

        final String sessionId = element.getContext().getSessionId();
        controller.elementSendText(sessionId, element.getElementId(), 0, text);
        if (!element.getContext().isNative()) {
            // Reporting is switched off only around the keyboard close, which keeps that step out
            // of the report before reporting is turned back on.
            controller.setShowReport(false);
            controller.closeKeyboard();
            controller.setShowReport(true);
        }

    }
}
