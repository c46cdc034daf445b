/*
 * Returns the first match for a locator under the parent element named by "id".
 */
package com.torlelin.image.agent.appium.backend.commands.find;

public class FindChildElement extends FindElementCommand {
    @Override
    protected void doExecute() {
        setResult(findChildElement(session.getContext(), getFirstString("id"), getFirstString("using"), getFirstString("value")));
    }
}
