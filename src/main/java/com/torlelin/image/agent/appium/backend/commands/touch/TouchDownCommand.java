/*
 * Android long-press handler. It presses an element or point with single-touch calls, then sleeps
 * for the action's "duration" or DEFAULT_DURATION without lifting. The finger index is not used.
 */
package com.torlelin.image.agent.appium.backend.commands.touch;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.backend.commands.CommandFactory;

class TouchDownCommand extends BaseTapCommand {
    private static final int DEFAULT_DURATION = 2000;
    private TouchAction touchAction;


    @Override
    public void performAction(ControllerInterface ci, TouchAction action, CommandFactory commandFactory, int index) {
        // Stored because tapElement and tapPoint receive only the controller and target, not the
        // action whose duration they need.
        touchAction = action;
        super.performAction(ci, action, commandFactory, index);
    }

    @Override
    protected void tapElement(ControllerInterface ci, String appName, String id, int index) {
        ci.touchDown(appName, id, 0);
        ci.sleep(touchAction.getDuration(DEFAULT_DURATION));
    }

    @Override
    protected void tapPoint(ControllerInterface ci, int x, int y, int index) {
        ci.touchDownCoordinate(x, y);
        ci.sleep(touchAction.getDuration(DEFAULT_DURATION));
    }


}
