/*
 * Holds the per-device state of a minicap session. Passing an earlier state as src makes the new
 * one share the very same timestamp map, counter and listener set, so registered listeners and
 * counts carry over when a session is rebuilt. The port forwarder, shell executor, device and
 * index offset are copied across as values. The constructor leaves binary name and arguments
 * unset, and rotation mode always restarts at AUTO_ROTATE.
 */
package com.torlelin.device.android.minicap;

import com.android.ddmlib.IDevice;
import com.torlelin.device.ScreenOrientation;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.android.ShellExecutor;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

class DeviceState {
    final MinicapClientManager host;
    final DeviceController runner;
    final Map<FrameListener, Long> timestamps;
    final AtomicLong counter;
    final Set<ThrottledKey> listeners;
    PortForwarder ports;
    ShellExecutor shellExecutor;
    IDevice device;
    String binaryName;
    List<String> arguments;
    int indexOffset;
    private ScreenOrientation rotationMode = ScreenOrientation.AUTO_ROTATE;

    DeviceState(MinicapClientManager host, DeviceController runner, DeviceState src) {
        this.host = host;
        this.runner = runner;
        if (src == null) {
            timestamps = new HashMap<>();
            counter = new AtomicLong(Integer.MAX_VALUE);
            // Listeners keep their registration order and are wrapped for concurrent access; the
            // timestamp map has no such wrapper.
            listeners = Collections.synchronizedSet(new LinkedHashSet<>());
            indexOffset = 0;
            ports = null;
            shellExecutor = null;
            device = null;
        } else {
            timestamps = src.timestamps;
            counter = src.counter;
            listeners = src.listeners;
            indexOffset = src.indexOffset;
            ports = src.ports;
            shellExecutor = src.shellExecutor;
            device = src.device;
        }
    }

    /**
     * Only the rotation mode is read and written under the object's lock; the other fields are
     * accessed without synchronization here.
     */
    public synchronized void setRotationMode(ScreenOrientation mode) {
        this.rotationMode = mode;
    }

    public synchronized ScreenOrientation getRotationMode() {
        return rotationMode;
    }
}
