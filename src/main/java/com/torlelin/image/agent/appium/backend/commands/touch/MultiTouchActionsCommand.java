/*
 * Executes a multi-finger touch request by testing shapes in a fixed order. Repeated long presses
 * on Android become one click, and the two pinch shapes become pinch calls. Android otherwise
 * allows only one finger. On iOS, everything else is recorded as one multi-gesture, with each
 * finger's steps tagged by its index, and then performed.
 */
package com.torlelin.image.agent.appium.backend.commands.touch;

import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

public class MultiTouchActionsCommand extends BasicGestureCommand {

    @Override
    protected void doExecute() {
        TouchAction[][] actions = getObject("actions", TouchAction[][].class);
        // A missing or empty array is logged and ignored rather than failing.
        if (actions == null || actions.length == 0) {
            _log.warn("cannot empty multi touch action");
            return;
        }
        if (TouchActionMatchers.isRepeatedLongPress(actions) && context.isAndroid()) {
            performClick(actions[0]);
            return;
        }
        // This test must run before isMultiTouchMoveElement, because every sequence it accepts
        // also satisfies that one.
        if (TouchActionMatchers.isPinchSequence(actions)) {
            performPinchOut(actions);
            return;
        }
        if (TouchActionMatchers.isMultiTouchMoveElement(actions)) {
            performPinchIn(actions);
            return;
        }
        if (context.isAndroid()) {
            if (actions.length != 1) {
                throw STAppiumException.newNotImplementedException("multiTouchActions are currently not supported on the android platform");
            }
            performActions(actions[0]);
            return;
        }
        mController.startMultiGesture("multiGesture");
        // Every finger is walked through all of its own steps; index i separates fingers in
        // the gesture.
        for (int i = 0; i < actions.length; i++) {
            for (int j = 0; j < actions[i].length; j++) {
                actions[i][j].performOn(context.getDeviceType(), mController, commandFactory, i);
            }
        }
        mController.performMultiGesture();
    }
}
