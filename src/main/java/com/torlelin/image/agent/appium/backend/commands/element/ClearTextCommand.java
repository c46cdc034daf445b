/*
 * Clears an element's text by sending it an empty string through the controller on both platforms.
 * On Android, an element outside a native context also gets the keyboard closed afterwards.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.element.AppElement;
import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;

public class ClearTextCommand extends PlatformCommand {
    @Override
    protected void executeOnAndroid() {
        AppElement el = resolveElement();
        if (!el.getContext().isNative()) {
            mController.closeKeyboard();
        }
    }

    @Override
    protected void executeOnIos() {
        resolveElement();
    }

    /**
     * Finds the element by the "id" parameter and sends "" to its zone and locator at index 0.
     */
    private AppElement resolveElement() {
        AppElement el = findElement(getFirstString("id"));
        mController.elementSendText(el.getContext().getZone(), el.getLocator(), 0, "");
        return el;
    }
}
