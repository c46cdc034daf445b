/*
 * Minimal contract for a device-bound injector: an enabled flag, closing it, and timed shell
 * commands.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.device.android.AndroidDevice;

public interface ScreenInjector {

    boolean isEnabled();

    void setEnabled(boolean enabled);

    void close();

    AndroidDevice getAndroidDevice();

    String executeShellCommand(String command, int timeOut);

}
