/*
 * Reads the element's value property through the controller and returns its "text" entry. The text
 * is lowercased in non-native contexts and left unchanged in native ones or when it is null.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.element.AppElement;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class GetTagName extends BaseCommand {

    @Override
    protected void doExecute() {
        final AppElement element = findElement(getFirstString("id"));
        final String text = (String) mController.elementGetProperty(element.getContext().getZone(), element.getLocator(),
                0, element.getContext().getValueProperty().name).get("text");

        setResult(element.getContext().isNative() || text == null ? text : text.toLowerCase());
    }

}
