/*
 * Rotates the device by sending a named device action to the controller, chosen from the
 * "orientation" parameter; the static helper works with any controller passed in.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

public class OrientationCommand extends BaseCommand {
    /**
     * Matching ignores case, so "LANDSCAPE" works; null or any other text raises a bad-parameters
     * error and sends no action.
     */
    public static void setOrientation(ControllerInterface mController, String orientation) {
        if ("landscape".equalsIgnoreCase(orientation))
            mController.deviceAction("Landscape");
        else if ("portrait".equalsIgnoreCase(orientation))
            mController.deviceAction("Portrait");
        else
            throw STAppiumException.newBadParametersException(String.format("Invalid orientation='%s' . Only 'landscape' and 'portrait' are valid", orientation));
    }

    @Override
    protected void doExecute() {
        setOrientation(mController, getFirstString("orientation"));
    }
}
