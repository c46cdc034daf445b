/*
 * Shared gesture routines that turn recognised touch-action sequences into single controller
 * calls: clicks with a press duration, drags, offset clicks and pinches. A fallback plays each
 * action in order through the device's handlers. The routines read options from fixed positions of
 * the sequence, so callers match its shape first.
 */
package com.torlelin.image.agent.appium.backend.commands.touch;

import com.torlelin.image.agent.appium.element.AppElement;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

import java.util.Optional;

abstract class BasicGestureCommand extends BaseCommand {


    protected void performClick(TouchAction[] action) {


        Optional<Integer> x = action[0].getIntOption("x");
        Optional<Integer> y = action[0].getIntOption("y");
        Optional<String> elementId = action[0].getOption("element");

        Optional<Integer> ms = action[1].getIntOption("ms");
        // The wait step's "ms" sets the click down time for this click, or 0 when absent. The
        // finally block resets it to -1 even if the click throws.
        mController.setDefaultClickDownTime(ms.isPresent() ? ms.get() : 0);
        try {
            if (elementId.isPresent()) {
                String element = elementId.get();
                AppElement appElement = findElement(element);
                // An element with both x and y is clicked at that offset, and an element alone is
                // clicked directly. With neither an element nor both coordinates, no click is
                // made.
                if (x.isPresent() && y.isPresent()) {
                    mController.clickElementOffset(appElement.getSeetestZone(), appElement.getSeetestXpath(), 0, 1, x.get(), y.get());
                } else {
                    mController.click(appElement.getSeetestZone(), appElement.getSeetestXpath(), 0, 1);
                }
            } else if (x.isPresent() && y.isPresent()) {
                mController.clickCoordinate(x.get(), y.get(), 1);
            }
        } finally {
            mController.setDefaultClickDownTime(-1);
        }
    }

    protected void performDrag(TouchAction[] action) {

        int firstX = action[0].getInt("x");
        int firstY = action[0].getInt("y");
        int duration = action[1].getInt("ms");
        int secondX = action[2].getInt("x");
        int secondY = action[2].getInt("y");

        // On iOS with isBefore180, the moveTo coordinates are added to the press point: press
        // (100,200) plus moveTo (50,-20) drags to (150,180). Otherwise they are absolute.
        if (context.isIOS() && context.getSettings().isBefore180()) {
            mController.dragCoordinates(firstX, firstY, firstX + secondX, firstY + secondY, duration);
        } else {
            mController.dragCoordinates(firstX, firstY, secondX, secondY, duration);
        }

    }

    protected void performClickOffset(TouchAction[] action) {
        String element = action[0].getElementId();
        Optional<AppElement> elementOptional = mController.getById(element);
        int x = action[0].getIntOption("x").orElse(0);
        int y = action[0].getIntOption("y").orElse(0);
        AppElement appElement = elementOptional.get();
        // Passes 2 where the single clicks above pass 1; the double-tap shape is routed here.
        mController.clickElementOffset(appElement.getSeetestZone(), appElement.getSeetestXpath(), 0, 2, x, y);
    }

    public void performPinchOut(TouchAction[][] actions) {
        int startX = actions[0][0].getInt("x");
        int startY = actions[0][0].getInt("y");
        int startSecondD = actions[0][1].getInt("y");
        int endSecondD = actions[1][1].getInt("y");
        // The pinch centres on the first finger's press, and its length is half the gap between
        // the two moveTo y values: 300 and 500 give 100.
        int length = (endSecondD - startSecondD) / 2;
        mController.pinch(false, startX, startY, length, false);
    }

    public void performPinchIn(TouchAction[][] actions) {

        int startX = actions[0][0].getInt("x");
        int firstEnd = actions[0][0].getInt("y");
        int secondEnd = actions[1][0].getInt("y");
        // The centre lies midway between the two press y values, and the length runs from it to
        // the second: presses at y=200 and y=600 give centre 400 and length 200.
        int startY = (secondEnd - firstEnd) / 2 + firstEnd;
        int length = secondEnd - startY;

        mController.pinch(true, startX, startY, length, false);
    }


    protected void performActions(final TouchAction[] actions) {
        for (TouchAction action : actions) {
            action.perform(context.getDeviceType(), mController, commandFactory);
        }
    }

}
