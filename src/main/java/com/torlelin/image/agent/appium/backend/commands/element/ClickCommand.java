/*
 * Clicks the element named by the command's "id" argument: a web option tag is selected by its
 * text through its parent element, and any other element gets a plain click in its context's zone.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

import com.torlelin.image.agent.appium.element.AppElement;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.backend.commands.CommandName;
import com.google.common.collect.ImmutableBiMap;

public class ClickCommand extends BaseCommand {
    @Override
    protected void doExecute() {
        AppElement appElement = findElement(getFirstString("id"));
        String target = appElement.getContext().getZone();
        if (WebElementChecks.isWebTagOption(session, commandFactory, getFirstString("id"))) {
            // The option's text comes from running the get-text command on the same id, then
            // selects it in the parent found by appending "/.." to the option's xpath.
            String webText = commandFactory.createCommand(CommandName.ELEMENT_GET_TEXT, ImmutableBiMap.of("id", getFirstString("id"))).execute().value.toString();
            mController.hybridSelect("", 0, "xpath", appElement.getXpath() + "/..", webText);
        }
        else {
            mController.click(target, appElement.getLocator(), 0, 1);
        }
    }
}
