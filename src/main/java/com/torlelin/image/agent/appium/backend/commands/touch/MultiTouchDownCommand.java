/*
 * iOS long-press handler. It puts the finger with the given index down on an element or point and
 * holds it with a multi-gesture wait. Lifting is left to a later release step.
 */
package com.torlelin.image.agent.appium.backend.commands.touch;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.backend.commands.CommandFactory;

class MultiTouchDownCommand extends BaseTapCommand {

    private static final int DEFAULT_DURATION = 2000;
    private TouchAction touchAction;

    @Override
    public void performAction(ControllerInterface ci, TouchAction action, CommandFactory commandFactory, int index) {
        // tapElement and tapPoint receive no action, so the current one is stored here for its
        // "duration" option, which falls back to DEFAULT_DURATION.
        touchAction = action;
        super.performAction(ci, action, commandFactory, index);
    }

    @Override
    protected void tapElement(ControllerInterface ci, String appName, String id, int index) {
        ci.multiTouchDown(appName, id, 0, index);
        ci.multiWait(touchAction.getDuration(DEFAULT_DURATION), index);
    }

    @Override
    protected void tapPoint(ControllerInterface ci, int x, int y, int index) {
        ci.multiTouchDownCoordinate(x, y, index);
        ci.multiWait(touchAction.getDuration(DEFAULT_DURATION), index);
    }
}
