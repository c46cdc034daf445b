/*
 * After requiring a web session, runs window.history.forward() in the page; the response is
 * discarded and no result is set.
 */
package com.torlelin.image.agent.appium.backend.commands.browser;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

/**
 * Navigate the browser history forward if possible
 */
public class GoForward extends BaseCommand {
    @Override
    protected void doExecute() {
        requireWebSession();
        String jsScript = "window.history.forward()";
        this.mController.hybridRunJavascript("", 0, jsScript);
    }
}
