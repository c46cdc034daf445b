package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.model.Element;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class GetTagName extends BaseCommand {

    @Override
    protected void doExecute() {
        final Element element = findElement(getStringValue("id"));
        final String text = (String) controller.elementGetProperty(element.getContext().getSessionId(), element.getElementId(),
                0, element.getContext().getDefaultProperty().name).get("text");

        // Native contexts keep the tag text as returned; other contexts lower-case it. The text
        // comes from the context's default property.
        setResult(element.getContext().isNative() ? text : text.toLowerCase());
    }

}
