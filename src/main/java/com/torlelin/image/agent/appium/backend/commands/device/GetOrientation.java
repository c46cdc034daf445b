/*
 * Reads the orientation property and returns "portrait" or "landscape" regardless of the case the
 * device used; any other value sets no result.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

/**
 * Get the device mode
 */
public class GetOrientation extends BaseCommand {
    @Override
    protected void doExecute() {
        String orientation = mController.getProperty("orientation").get("text").toString();
        if ("portrait".equalsIgnoreCase(orientation)) {
            setResult("portrait");
        } else if ("landscape".equalsIgnoreCase(orientation)) {
            setResult("landscape");
        }
    }
}
