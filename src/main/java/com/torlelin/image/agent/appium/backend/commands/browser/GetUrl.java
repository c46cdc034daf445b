/*
 * After requiring a web session, runs a script in the page that assigns document.URL and returns
 * the "text" field of the controller's response.
 */
package com.torlelin.image.agent.appium.backend.commands.browser;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

/**
 * Retrieve the URL of the current page
 */
public class GetUrl extends BaseCommand {
    @Override
    protected void doExecute() {
        requireWebSession();
        String jsScript = "var result = document.URL";
        setResult(mController.hybridRunJavascript("", 0, jsScript).get("text"));
    }
}
