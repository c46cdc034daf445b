/*
 * Clears an element's text by sending an empty string to it. On Android a non-native context then
 * also closes the keyboard, while iOS only clears the text.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.model.Element;
import com.torlelin.image.agent.appium.backend.commands.PlatformSpecificCommand;

public class ClearText extends PlatformSpecificCommand {
    @Override
    protected void executeAndroid() {
        // The element returned by the clear step is reused here, so the element is looked up only
        // once.
        if (!clearElementText().getContext().isNative())
            controller.closeKeyboard();
    }

    @Override
    protected void executeIos() {
        clearElementText();
    }

    /**
     * The lookup and the empty send are shared by both platforms.
     */
    private Element clearElementText() {
        Element element = findElement(getStringValue("id"));
        controller.elementSendText(element.getContext().getSessionId(), element.getElementId(), 0, "");
        return element;
    }
}
