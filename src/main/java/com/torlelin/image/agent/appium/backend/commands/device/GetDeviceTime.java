/*
 * Reads the device.time property and parses it with a per-platform pattern: milliseconds on
 * Android, whole seconds on iOS. It returns the parsed Date in Date.toString form, so parsed
 * milliseconds do not appear in the output.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Get the device time
 */
public class GetDeviceTime extends PlatformCommand {
    private static final SimpleDateFormat MILLIS_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
    private static final SimpleDateFormat SECONDS_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void executeOnAndroid() {
        setResult(formatDeviceTime(mController, MILLIS_FORMAT));
    }

    @Override
    protected void executeOnIos() {
        setResult(formatDeviceTime(mController, SECONDS_FORMAT));
    }

    /**
     * The property text must match the given pattern exactly, for example yyyy-MM-dd HH:mm:ss,SSS
     * on Android. Text that fails to parse becomes an unknown error, with the ParseException as
     * its cause.
     */
    private static String formatDeviceTime(ControllerInterface controller, SimpleDateFormat format) {
        try {
            String text = controller.getDeviceProperty("device.time").get("text").toString();
            Date date = format.parse(text);
            return date == null ? "empty date" : date.toString();
        } catch (ParseException e) {
            throw STAppiumException.newUnknownErrorException("failed to return device time", e);
        }
    }
}
