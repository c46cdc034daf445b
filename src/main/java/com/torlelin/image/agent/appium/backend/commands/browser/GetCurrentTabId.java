/*
 * On Android, after requiring a web session, returns the current browser tab id taken from the
 * "text" field of the controller's response.
 */
package com.torlelin.image.agent.appium.backend.commands.browser;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;

/**
 * Retrieve the current window handle
 */
public class GetCurrentTabId extends PlatformCommand {
    @Override
    protected void executeOnAndroid() {
        requireWebSession();
        String response = (String) mController.getCurrentBrowserTabId().get("text");
        setResult(response);
    }
}
