/*
 * Looks up the first element under the parent given by the "id" parameter that matches the
 * locator, and sets it as the result.
 */
package com.torlelin.image.agent.appium.backend.commands.find;

public class FindChildElement extends FindCommand {
    @Override
    protected void doExecute() {
        setResult(findChildElement(session.getContext(), getStringValue("id"), getStringValue("using"), getStringValue("value")));
    }
}
