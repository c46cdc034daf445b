package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.model.Element;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class GetText extends BaseCommand {
    @Override
    protected void doExecute() {
        // A null text gives an empty string; a failed lookup or read is an error.
        Element element = findElement(getStringValue("id"));
        final String sessionId = element.getContext().getSessionId();

        Object text = controller.elementGetText(sessionId, element.getElementId(), 0).get("text");
        setResult(text == null ? "" : text.toString());
    }
}
