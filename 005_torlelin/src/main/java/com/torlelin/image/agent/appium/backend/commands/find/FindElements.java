/*
 * Looks up the elements that match the locator in the session context; when nothing matches, the
 * result is an empty list.
 */
package com.torlelin.image.agent.appium.backend.commands.find;

public class FindElements extends FindCommand {
    @Override
    protected void doExecute() {
        setResult(findElements(session.getContext(), getStringValue("using"), getStringValue("value")));
    }
}
