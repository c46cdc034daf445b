/*
 * Static helpers that look devices up through the DeviceManager singleton and judge whether they
 * can be used, treating the Ready, Open and Unknown states as usable. Lookups report a missing or
 * unusable device in one of three ways, depending on the caller's choice: a boolean, an empty
 * Optional, or an InternalException tagged DEVICE_INTERACTION. Other helpers start recording on a
 * device and act on any recovery it suggests, or ask the device for its screen zone with retries
 * and record a final failure on the given CommandStatus.
 */
package com.torlelin.image.agent.controller.device;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceNeedsRecoveryException;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.image.agent.CommandStatus;
import com.torlelin.image.agent.InternalException;

import java.awt.Rectangle;
import java.util.Optional;

import org.apache.log4j.Logger;

public class DeviceHelper {

    private static final Logger log = Logger.getLogger(DeviceHelper.class);

    /**
     * A null name returns false without touching the manager. Each known device whose full name
     * matches overwrites the result, so the last match decides. If none is usable, any non-null
     * result from findOrCreateDevice counts as connected, whatever its state.
     */
    public static boolean isDeviceConnected(String devName) {
        if (devName == null) {
            return false;
        }
        boolean isDeviceConnected = false;

        for (Device device : DeviceManager.getInstance().getDevices()) {
            if (device.getFullName().equals(devName)) {
                isDeviceConnected = isDeviceReady(device);
            }
        }

        if (!isDeviceConnected) {
            isDeviceConnected = DeviceManager.getInstance().findOrCreateDevice(devName) != null;
        }
        return isDeviceConnected;
    }

    /**
     * Every state other than these three is treated as not usable.
     */
    public static boolean isDeviceReady(final Device device) {
        return device.getState() == DeviceStatus.Ready
                || device.getState() == DeviceStatus.Open
                || device.getState() == DeviceStatus.Unknown;
    }

    /**
     * Only DeviceNeedsRecoveryException is handled, and it is not rethrown, so the caller carries
     * on after the suggested step. Reboot passes 5 * 60 * 1000 = 300000 to reboot,
     * RestartAutomation stops recording, and AutomationRestarted is only logged.
     */
    public static void recoverDevice(Device device) {
        try {
            device.startRecording();
        } catch (DeviceNeedsRecoveryException ex) {
            switch (ex.suggestedRecoveryMethod) {
                case Reboot:
                    log.warn("Following DeviceNeedsRecoveryException suggestion to Reboot the device.", ex);
                    device.reboot(5 * 60 * 1000);
                    break;
                case RestartAutomation:
                    log.warn("Restarting UI automation service on the device.", ex);
                    device.stopRecording();
                    break;
                case AutomationRestarted:
                    log.warn("Need manual restart of the device.", ex);
                    break;
            }
        }
    }

    public static Rectangle getDeviceRectangle(final Device device, CommandStatus stat) {
        Rectangle rect = null;
        boolean rectangleFound = false;
        final String deviceName = device.getFullName();
        // Two attempts; a zone counts only if it is non-null with non-zero width and height.
        // Exceptions are logged and the next attempt runs.
        for (int i = 0; i < 2; i++) {
            try {
                rect = device.waitForZone(deviceName, -1);
                if (rect != null && rect.width != 0 && rect.height != 0) {
                    rectangleFound = true;
                    break;
                }
            } catch (Exception e) {
                log.warn("getDeviceRectangle failed on " + deviceName, e);
            }
        }

        // If failed all retries to identify the device rectangle:
        if (!rectangleFound) {
            // A third call after both attempts fail. Only a RuntimeException is recorded on stat,
            // and the returned rectangle can still be null or zero-sized, so callers must check
            // its size.
            try {
                rect = device.waitForZone(deviceName, -1);
            } catch (RuntimeException e) {
                stat.setException(new InternalException(e.getCause(), e.getMessage(), "DEVICE_INTERACTION"));
                stat.setErrorMessage("Device " + deviceName + " could not be found");
            }
        }
        return rect;
    }

    /**
     * Throws where findDevice returns an empty Optional; the message includes the device's state
     * name.
     */
    public static Device getDeviceOrThrow(String deviceName) {
        Device device = DeviceManager.getInstance().findOrCreateDevice(deviceName);
        if (device == null) {
            throw new InternalException(null, "Device is not in Device Manager", "DEVICE_INTERACTION");
        }
        if (!isDeviceReady(device)) {
            throw new InternalException(null, "The device: " + deviceName + " is " + device.getState().getStatusName(), "DEVICE_INTERACTION");
        }
        return device;
    }

    public static Optional<Device> findDevice(String deviceName) {
        Device device = DeviceManager.getInstance().findOrCreateDevice(deviceName);
        if (device != null && isDeviceReady(device)) {
            return Optional.of(device);
        }
        return Optional.empty();
    }

}
