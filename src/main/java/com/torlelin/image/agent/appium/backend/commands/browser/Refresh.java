/*
 * After requiring a web session, reloads the page by running window.location.reload() in it; no
 * result is set.
 */
package com.torlelin.image.agent.appium.backend.commands.browser;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

/**
 * Refresh the current page
 */
public class Refresh extends BaseCommand {
    @Override
    protected void doExecute() {
        requireWebSession();
        String jsScript = "window.location.reload()";
        this.mController.hybridRunJavascript("", 0, jsScript);
    }
}
