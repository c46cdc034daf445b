/*
 * Idle monitor for one DeviceScreenController. Once a second it checks whether an awake screen's
 * wakeTimer exceeds 180000 ms, three minutes, and if so calls sleepScreen. A successful sleep
 * loops again without the pause, and any exception from sleepScreen ends the thread; otherwise
 * setting stop ends it.
 */
package com.torlelin.device;

import com.torlelin.License.ImageStudioHelpers;

final class ScreenSleepThread extends Thread {
    private DeviceScreenController controller;

    ScreenSleepThread(DeviceScreenController screen) {
        super();
        controller = screen;
    }

    @Override
    public final void run() {
        DeviceScreenController._log.info("The wake monitor of " + controller.deviceName + " has started");

        while (!controller.stop) {
            if (controller.screenRateController != null) {
                if (!controller.sleeping) {
                    if (controller.wakeTimer.getTime() > 180000L) {
                        try {
                            DeviceScreenController.sleepScreen(controller);
                            continue;
                        } catch (Exception e) {
                            return;
                        }
                    }
                }
            }
            ImageStudioHelpers.sleep(1000L);
        }

    }
}
