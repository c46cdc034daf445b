package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.model.Element;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class GetText extends BaseCommand {
    @Override
    protected void doExecute() {
        // Starts empty, so a failed lookup, a failed read or a null text all give an empty string
        // instead of an error.
        String text = "";
        try {
            Element element = findElement(getStringValue("id"));
            final String sessionId = element.getContext().getSessionId();

            text = controller.elementGetText(sessionId, element.getElementId(), 0).get("text").toString();
        } catch (Exception e) {
            // an element whose text can't be read gives an empty text
        }

        setResult(text == null ? "" : text);
    }
}
