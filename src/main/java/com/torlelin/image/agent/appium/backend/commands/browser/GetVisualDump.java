/*
 * Returns the controller's visual-dump text. It asks for the "Native" dump when the current
 * context is native and the "WEB" dump in every other context.
 */
package com.torlelin.image.agent.appium.backend.commands.browser;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

/**
 * Retrieve the visual-dump tree
 */
public class GetVisualDump extends BaseCommand {
    @Override
    protected void doExecute() {
        String mode = session.getCurrentContext().isNative() ? "Native" : "WEB";
        Object response = mController.getVisualDump(mode).get("text");
        setResult(response);
    }
}
