/*
 * Returns the first element matching a locator in the session's current context.
 */
package com.torlelin.image.agent.appium.backend.commands.find;

public class FindElement extends FindElementCommand {
    @Override
    protected void doExecute() {
        setResult(findElement(session.getContext(), getFirstString("using"), getFirstString("value")));
    }

}
