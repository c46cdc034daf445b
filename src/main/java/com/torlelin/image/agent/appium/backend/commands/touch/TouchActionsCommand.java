/*
 * Executes a single-finger touch sequence. A long-press shape becomes a click,
 * press-wait-move-release becomes a drag, and an iOS double tap becomes an offset click. Anything
 * else is replayed step by step, wrapped in one multi-gesture on iOS.
 */
package com.torlelin.image.agent.appium.backend.commands.touch;

public class TouchActionsCommand extends BasicGestureCommand {

    @Override
    protected void doExecute() {
        TouchAction[] actions = getObject("actions", TouchAction[].class);
        if (TouchActionMatchers.isLongPressSequence(actions)) {
            performClick(actions);
        } else if (TouchActionMatchers.isPressMoveRelease(actions)) {
            performDrag(actions);
        } else if (context.isIOS() && TouchActionMatchers.isDoubleTap(actions)) {
            performClickOffset(actions);
        } else {
            if (context.isIOS()) {
                mController.startMultiGesture("multiGesture");
            }
            performActions(actions);
            if (context.isIOS()) {
                mController.performMultiGesture();
            }
        }
    }

}
