/*
 * Splits execution by platform. The final doExecute calls the Android or iOS hook according to the
 * context's device type. Subclasses override only the platforms they support, and calling a hook
 * that is not overridden throws not-implemented.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

public abstract class PlatformCommand extends BaseCommand {

    @Override
    protected final void doExecute() {
        if (context.isAndroid()) {
            executeOnAndroid();
        } else if (context.isIOS()) {
            executeOnIos();
        } else {
            STAppiumException.newUnknownErrorException(context,"Unknown device type: " + context.getDeviceType());
        }
    }

    protected void executeOnAndroid() {
        throw STAppiumException.newNotImplementedOnPlaformException(context);
    }

    protected void executeOnIos() {
        throw STAppiumException.newNotImplementedOnPlaformException(context);
    }
}
