/*
 * Presses power on Android; on iOS it presses power, waits the requested time, then sends an
 * unlock action.
 */
package com.torlelin.image.agent.appium.backend.commands.device;

import com.torlelin.image.agent.appium.backend.commands.PlatformCommand;

import java.util.concurrent.TimeUnit;

public class PowerCycleUnlockCommand extends PlatformCommand {
    @Override
    protected void executeOnAndroid() {
        mController.deviceAction("Power");
    }

    @Override
    protected void executeOnIos() {
        mController.deviceAction("Power");
        // The "seconds" parameter is converted to milliseconds and narrowed to int, so 5 becomes a
        // 5000 ms sleep.
        mController.sleep(Long.valueOf(TimeUnit.SECONDS.toMillis(getInt("seconds"))).intValue());
        mController.deviceAction("Unlock");
    }
}
