/*
 * Looks up the elements under the parent given by the "id" parameter that match the locator, and
 * sets the list, which may be empty, as the result.
 */
package com.torlelin.image.agent.appium.backend.commands.find;

public class FindChildElements extends FindCommand {
    @Override
    protected void doExecute() {
        setResult(findChildElements(session.getContext(), getStringValue("id"), getStringValue("using"), getStringValue("value")));
    }
}
