/*
 * On Android, resolves the element id and writes the value straight into the "text" property at
 * match index 0 of the element's XPath within its zone.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.element.AppElement;
import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;

public class SetElementText extends PlatformCommand {

    @Override
    protected void executeOnAndroid() {
        String elementId = getFirstString("id");
        String text = getFirstString("value");
        AppElement appElement = findElement(elementId);
        mController.elementSetProperty(appElement.getSeetestZone(), appElement.getSeetestXpath(), 0, "text", text);
    }

}
