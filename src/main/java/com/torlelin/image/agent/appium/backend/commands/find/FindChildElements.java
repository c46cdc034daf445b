/*
 * Returns all matches for a locator under the parent named by "id", possibly none.
 */
package com.torlelin.image.agent.appium.backend.commands.find;

public class FindChildElements extends FindElementCommand {
    @Override
    protected void doExecute() {
        setResult(findChildElements(session.getContext(), getFirstString("id"), getFirstString("using"), getFirstString("value")));
    }
}
