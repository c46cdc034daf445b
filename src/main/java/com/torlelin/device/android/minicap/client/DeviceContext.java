/*
 * Holds the per-device state of a minicap client: the owning manager, device handles, command
 * arguments and session bookkeeping. A context built from a previous one shares that context's
 * session-time map and revision counter objects, and copies its index offset and device handles.
 * The tracker list always starts empty, and the serial, command arguments and rotation mode are
 * not carried over.
 */
package com.torlelin.device.android.minicap.client;

import com.android.ddmlib.IDevice;
import com.torlelin.device.android.AndroidDeviceControl;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.android.ShellService;
import com.torlelin.device.android.minicap.ScreenDrawListener;
import com.torlelin.device.Orientation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

class DeviceContext {
    final MinicapClientManager owner;
    final Map<ScreenDrawListener, Long> sessionTimes;
    final AtomicLong latestRevision;
    Collection<RefreshTracker> trackers;
    PortForwarder androidDevice;
    ShellService shellService;
    IDevice iDevice;
    String serial;
    List<String> commandArgs;
    int indexOffset;

    private Orientation rotationMode = Orientation.AUTO_ROTATE;
    private String deviceName;

    AndroidDeviceControl commandExecutor;

    DeviceContext(MinicapClientManager owner, String deviceName, DeviceContext prev) {
        this.owner = owner;
        this.deviceName = deviceName;
        if (prev == null) {
            sessionTimes = new HashMap<>();
            latestRevision = new AtomicLong(Integer.MAX_VALUE);
            indexOffset = 0;
            commandExecutor = null;
            androidDevice = null;
            shellService = null;
            iDevice = null;
        } else {
            // The same map and counter objects are reused, not copied, so updates made through
            // either context are seen by both.
            sessionTimes = prev.sessionTimes;
            latestRevision = prev.latestRevision;
            indexOffset = prev.indexOffset;
            androidDevice = prev.androidDevice;
            shellService = prev.shellService;
            iDevice = prev.iDevice;
            commandExecutor = prev.commandExecutor;
        }
        trackers = new ArrayList<>();
    }

    /**
     * Setting the mode also replaces the device name with MinicapUtils.parseScreenSize applied to
     * the current name. Both getters share this object's monitor, so a reader never sees the mode
     * and the name half-updated.
     */
    public synchronized void setRotationMode(Orientation rotationMode) {
        this.rotationMode = rotationMode;
        deviceName = MinicapUtils.parseScreenSize(deviceName);
    }

    public synchronized Orientation getRotationMode() {
        return rotationMode;
    }

    public synchronized String getDeviceName() {
        return deviceName;
    }
}
