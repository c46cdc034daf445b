/*
 * iOS tap handler: for the given finger index it touches down on an element or point, waits
 * TAP_DURATION within the multi-gesture, then lifts that finger.
 */
package com.torlelin.image.agent.appium.backend.commands.touch;

import com.torlelin.image.ControllerInterface;

class MultiTouchTapCommand extends BaseTapCommand {

    private static final int TAP_DURATION = 200;

    @Override
    protected void tapElement(ControllerInterface ci, String appName, String id, int index) {
        ci.multiTouchDown(appName, id, 0, index);
        ci.multiWait(TAP_DURATION, index);
        ci.multiTouchUp(index);

    }

    @Override
    protected void tapPoint(ControllerInterface ci, int x, int y, int index) {
        ci.multiTouchDownCoordinate(x, y, index);
        ci.multiWait(TAP_DURATION, index);
        ci.multiTouchUp(index);
    }


}
