/*
 * Returns every element matching a locator in the current context, possibly an empty list.
 */
package com.torlelin.image.agent.appium.backend.commands.find;

public class FindElements extends FindElementCommand {


    @Override
    protected void doExecute() {
        setResult(findElements(session.getContext(),  getFirstString("using"), getFirstString("value")));
    }


}
