/*
 * Shape tests that let the touch commands recognise request patterns and map them to single
 * controller calls. Each test checks action names at fixed positions. Some also require equal
 * coordinates or element ids across fingers, and an option missing on either side counts as a
 * mismatch.
 */
package com.torlelin.image.agent.appium.backend.commands.touch;

import java.util.Optional;

class TouchActionMatchers {

    static boolean isLongPressSequence(TouchAction[] action) {
        return action != null && action.length == 3 && action[0].isPress() && action[1].isWait() && action[2].isRelease();
    }

    /**
     * Reads actions[0] before any check, so the array must be non-empty. True only when every
     * finger is press-wait-release at the first finger's x and y. Those are read with getInt, so a
     * press lacking them throws.
     */
    static boolean isRepeatedLongPress(TouchAction[][] actions) {
        TouchAction[] firstAction = actions[0];
        if (! isLongPressSequence(firstAction)) {
            return false;
        }
        int firstX = firstAction[0].getInt("x");
        int firstY = firstAction[0].getInt("y");

        for (TouchAction[] action : actions) {
            if (!isLongPressSequence(action) || action[0].getInt("x") != firstX || action[0].getInt("y") != firstY) {
                return false;
            }
        }
        return true;

    }


    static boolean isPressMoveRelease(TouchAction[] action) {
        return action != null &&
                action.length == 4 &&
                "press".equals(action[0].action) &&
                "wait".equals(action[1].action) &&
                "moveTo".equals(action[2].action) &&
                "release".equals(action[3].action);
    }

    static boolean isDoubleTap(TouchAction[] action) {
        return action != null && action.length == 1 && "doubleTap".equals(action[0].action);
    }

    /**
     * Two fingers doing press-moveTo-release, pressing at the same x and moving to the same x or
     * the same element; their y values may differ.
     */
    static boolean isMultiTouchMoveElement(TouchAction[][] actions) {
        return actions != null && actions.length == 2 &&
                actions[0].length == 3 && actions[1].length == 3 &&
                actionsMatch(actions[0], actions[1], "press", "moveTo", "release") &&
                sameIntOption("x", actions[0][0], actions[1][0]) &&
                (sameIntOption("x", actions[0][1], actions[1][1]) ||
                        sameOption("element", actions[0][1], actions[1][1]));
    }

    /**
     * Stricter than isMultiTouchMoveElement: both presses share x and y, and both moveTo steps
     * share x.
     */
    static boolean isPinchSequence(TouchAction[][] actions) {
        return actions != null && actions.length == 2 &&
                actions[0].length == 3 && actions[1].length == 3 &&
                actionsMatch(actions[0], actions[1], "press", "moveTo", "release") &&
                sameIntOption("x", actions[0][0], actions[1][0]) &&
                sameIntOption("y", actions[0][0], actions[1][0]) &&
                sameIntOption("x", actions[0][1], actions[1][1]);
    }

    /**
     * Compares only the first names.length steps; shorter arrays would throw, so callers check
     * lengths first.
     */
    private static boolean actionsMatch(TouchAction[] first, TouchAction[] second, String... names) {
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            String firstName = first[i].action;
            String secondName = second[i].action;
            if (!name.equals(firstName) || !name.equals(secondName)) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameIntOption(String key, TouchAction first, TouchAction second) {
        Optional<Integer> a = first.getIntOption(key);
        Optional<Integer> b = second.getIntOption(key);
        return a.isPresent() && b.isPresent() && a.get().equals(b.get());
    }

    private static boolean sameOption(String key, TouchAction first, TouchAction second) {
        Optional<String> a = first.getOption(key);
        Optional<String> b = second.getOption(key);
        return a.isPresent() && b.isPresent() && a.get().equals(b.get());
    }
}
