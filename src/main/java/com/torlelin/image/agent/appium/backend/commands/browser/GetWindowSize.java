/*
 * Reports the device screen size as a width/height map read from the device.screensize property.
 */
package com.torlelin.image.agent.appium.backend.commands.browser;

import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.google.common.collect.ImmutableMap;

/**
 * Get the size of a window
 */
public class GetWindowSize extends BaseCommand {
    @Override
    protected void doExecute() {
        try {
            // The text is split on "x", so "1080x1920" gives width 1080 and height 1920. If either
            // part is not an integer, the result falls back to 0 by 0.
            String[] splitted = mController.getDeviceProperty("device.screensize").get("text").toString().split("x");
            int width = Integer.parseInt(splitted[0]);
            int height = Integer.parseInt(splitted[1]);
            setResult(ImmutableMap.of("width", width, "height", height));
        } catch (NumberFormatException e) {
            _log.error("Failed to parse numbers of dimension", e);
            setResult(ImmutableMap.of("width", 0, "height", 0));
        }
    }
}
