/*
 * Opens the url argument in the platform browser by prefixing a scheme, "chrome:" on Android and
 * "safari:" on iOS, and passing it to the controller's launch.
 */
package com.torlelin.image.agent.appium.backend.commands.browser;

import com.torlelin.image.agent.appium.backend.commands.CommandName;
import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.torlelin.image.agent.appium.backend.context.ContextType;
import com.google.common.collect.ImmutableMap;

/**
 * Launch the platform browser with the given URL
 */
public class LaunchBrowser extends PlatformCommand {
    @Override
    protected void executeOnAndroid() {
        launchWithScheme("chrome:");
    }

    @Override
    protected void executeOnIos() {
        launchWithScheme("safari:");
    }

    private void launchWithScheme(String schema) {
        String url = getFirstString("url");
        mController.launch(schema + url, false, false);

        // If the session is not already in a web context, a SWITCH_TO_CONTEXT command to the WEB
        // context is built and run immediately. Later commands then target the loaded page.
        if (!session.getCurrentContext().isWeb()) {
            commandFactory.createCommand(
                    CommandName.SWITCH_TO_CONTEXT,
                    ImmutableMap.of("name", ContextType.WEB.seetestName)).execute();
        }
    }
}
