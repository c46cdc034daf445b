/*
 * Builds an orientation poller in a background task, trying three kinds in order and returning the
 * first that runs. It tries a UiAutomator poller, then a monitoring poller, then the old poller
 * that the monitoring poller delegates to. Each gets an adb shell command built from the
 * launcher's command list.
 */
package com.torlelin.device.android.minicap.client;

import com.torlelin.device.Orientation;
import com.torlelin.device.android.AndroidDeviceControl;
import com.torlelin.device.android.minicap.displaysize.BaseOrientationPoller;
import com.torlelin.device.android.minicap.displaysize.MonitoringOrientationPoller;
import com.torlelin.device.android.minicap.displaysize.OldOrientationPoller;
import com.torlelin.device.android.minicap.displaysize.UiAutomatorOrientationPoller;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

class OrientationPollerLauncher implements Callable<BaseOrientationPoller> {
    final MinicapClientLauncher owner;
    final AndroidDeviceControl deviceControl;
    /**
     * Shared with the launcher, which keeps changing later entries; only the first five are read
     * here.
     */
    final List<String> cmd;
    final int port;
    final Orientation currentOrientation;
    final String deviceBinDir;
    final String deviceScreenSize;

    OrientationPollerLauncher(MinicapClientLauncher owner, List<String> cmd, final AndroidDeviceControl deviceControl, final String deviceBinDir,
                              final String deviceScreenSize,
                              final Orientation currentOrientation, final int port) {
        this.owner = owner;
        this.cmd = cmd;
        this.deviceControl = deviceControl;
        this.deviceBinDir = deviceBinDir;
        this.deviceScreenSize = deviceScreenSize;
        this.currentOrientation = currentOrientation;
        this.port = port;
    }

    public BaseOrientationPoller launchPoller() {
        // On a first launch the first five entries are adb, -s, the serial, shell and the
        // LD_LIBRARY_PATH setting. Appending -i gives adb -s <id> shell LD_LIBRARY_PATH=<dir> -i.
        final List<String> shellCmd = new ArrayList<>(6);

        for (int i = 0; i < 5; ++i) {
            shellCmd.add(cmd.get(i));
        }
        shellCmd.add("-i");
        final ProcessBuilder pb = new ProcessBuilder(shellCmd);

        final UiAutomatorOrientationPoller uiAutomatorPoller;
        // The UiAutomator poller is tried only when the customization asks for it and the device
        // control reports screen info. If it does not run, the monitoring poller is tried next.
        if (owner.customization.shouldMinicapListenToUiAutomatorOrientation() && deviceControl.getScreenInfo() != null) {
            uiAutomatorPoller = new UiAutomatorOrientationPoller(pb, deviceBinDir, deviceScreenSize, currentOrientation, deviceControl, owner.deviceId, owner.customization);
            if (uiAutomatorPoller.isRunning()) {
                return uiAutomatorPoller;
            }
        }

        final MonitoringOrientationPoller orientationPoller = new MonitoringOrientationPoller(pb, deviceBinDir, deviceScreenSize,
                currentOrientation, this.port, deviceControl, owner.deviceId, owner.customization);
        // When the monitoring poller does not run, its delegate is checked instead.
        if (orientationPoller.isRunning()) {
            return orientationPoller;
        }
        final OldOrientationPoller poller = orientationPoller.getDelegate();
        // The old poller is used only if it could read the screen size. Otherwise it is stopped,
        // and null tells the caller that no poller could be launched.
        if (poller.getScreenSize() != null) {
            return poller.startPolling();
        } else {
            poller.requestStop();
            return null;
        }
    }

    @Override
    public BaseOrientationPoller call() {
        return launchPoller();
    }
}
