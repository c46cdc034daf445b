/*
 * Returns an element's text through the controller, looked up by its zone and locator at index 0.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.element.AppElement;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

public class GetTextCommand extends BaseCommand {
    @Override
    protected void doExecute() {
        AppElement el = findElement(getFirstString("id"));
        String target = el.getContext().getZone();
        Object text = mController.elementGetText(target, el.getLocator(), 0).get("text");
        // A missing text value becomes "" and any other object is returned as its toString.
        setResult(text == null ? "" : text.toString());
    }
}
