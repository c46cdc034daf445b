/*
 * After requiring a web session, runs a script in the page that assigns document.title and returns
 * the "text" field of the controller's response.
 */
package com.torlelin.image.agent.appium.backend.commands.browser;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

/**
 * Get the current page title
 */
public class GetTitle extends BaseCommand {
    @Override
    protected void doExecute() {
        requireWebSession();
        Object response = mController.hybridRunJavascript("", 0, "var result = document.title").get("text");
        setResult(response);
    }
}
