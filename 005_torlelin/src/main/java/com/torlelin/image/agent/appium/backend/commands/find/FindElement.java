/*
 * Looks up the first element that matches the locator in the session context and sets it as the
 * result.
 */
package com.torlelin.image.agent.appium.backend.commands.find;

public class FindElement extends FindCommand {
    @Override
    protected void doExecute() {
        setResult(findFirstElement(session.getContext(), getStringValue("using"), getStringValue("value")));
    }
}
