/*
 * One step of a touch-action request: an action name plus string options such as x, y, element, ms
 * and duration. The name selects which handler of the device's TouchActionType runs the step.
 * Numeric options are parsed as doubles and truncated to int, so "12.7" yields 12.
 */
package com.torlelin.image.agent.appium.backend.commands.touch;

import com.torlelin.device.DeviceType;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.backend.commands.CommandFactory;

import java.util.Map;
import java.util.Optional;

class TouchAction {
    public String action;
    public Map<String, String> options;


    public String getElementId() {
        Optional<String> element = getOption("element");
        return element.isPresent() ? element.get() : "";
    }


    public boolean isLongPress() {
        return "longPress".equals(action);
    }

    public boolean isRelease() {
        return "release".equals(action);
    }

    public boolean isMoveTo() {
        return "moveTo".equals(action);
    }

    public boolean isTap() {
        return "tap".equals(action);
    }

    public boolean isWait() {
        return "wait".equals(action);
    }

    public boolean isElement() {
        return getOption("element").isPresent();
    }

    public boolean isPress() {
        return "press".equals(action);
    }

    public void perform(DeviceType deviceType, ControllerInterface ci, CommandFactory commandFactory) {
        performOn(deviceType, ci, commandFactory, 0);
    }

    /**
     * Any unlisted name, such as "doubleTap", does nothing. A wait without "ms", or with ms of 0
     * or less, is skipped, and a fractional ms is truncated, so 150.9 waits 150.
     */
    public void performOn(DeviceType deviceType, ControllerInterface ci, CommandFactory commandFactory, int index) {
        TouchActionType actionType = TouchActionType.fromDeviceType(deviceType);
        if (isLongPress()) {
            actionType.longPress.performAction(ci, this, commandFactory, index);
        } else if (isMoveTo()) {
            actionType.moveTo.performAction(ci, this, commandFactory, index);
        } else if (isRelease()) {
            actionType.release.accept(ci, index);
        } else if (isWait()) {
            get("ms")
                    .filter(ms -> ms > 0)
                    .ifPresent(ms -> actionType.wait.accept(ci, ms.intValue(), index));
        } else if (isPress()) {
            actionType.press.performAction(ci, this, commandFactory, index);
        } else if (isTap()) {
            actionType.tap.performAction(ci, this, commandFactory, index);
        }
    }

    public Optional<String> getOption(String key) {
        // A key that is present but mapped to null also yields empty.
        return Optional.ofNullable(options.get(key));
    }

    public Optional<TouchPoint> getCoordinates() {
        Optional<Integer> x = getIntOption("x");
        Optional<Integer> y = getIntOption("y");
        return x.isPresent() && y.isPresent() ? Optional.of(new TouchPoint(x.get(), y.get())) : Optional.empty();
    }

    public int getInt(String name) {
        // Unlike getIntOption, this fails on a missing key, because Double.parseDouble(null)
        // throws NullPointerException.
        return Double.valueOf(Double.parseDouble(options.get(name))).intValue();
    }

    public Optional<Double> get(String name) {
        return Optional.ofNullable(options.get(name)).map(Double::parseDouble);
    }

    /**
     * Returns the truncated "duration" option, or defaultValue when that key is absent.
     */
    public int getDuration(int defaultValue) {
        Optional<Integer> duration = getIntOption("duration");
        return duration.isPresent() ? duration.get() : defaultValue;

    }

    public Optional<Integer> getIntOption(String key) {
        // Only key presence is checked, so a key mapped to null throws at toString. "3.9" gives 3
        // and "-0.5" gives 0.
        if (!options.containsKey(key)) {
            return Optional.empty();
        }
        return Optional.of(Double.valueOf(Double.parseDouble(options.get(key).toString())).intValue());
    }

}
