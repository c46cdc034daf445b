/*
 * Handles the setDevice and setApplicationTitle commands by switching the controller context to a
 * named device. Selecting the current device again reports success at once. Otherwise the handler
 * stops log monitoring on the old device, resolves the new one, and holds its state lock while it
 * checks state and license, binds the device to the client, starts monitoring and recovery,
 * updates the context, viewport and screenshot, and publishes device info. Any failure other than
 * DeviceNeedsRecoveryException restores the previous name and info, clears the viewport and
 * reports the failure.
 */
package com.torlelin.image.agent.controller.device;

import com.torlelin.device.AndroidDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.DeviceNeedsRecoveryException;
import com.torlelin.device.DeviceType;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.ControllerManager;
import com.torlelin.image.agent.DeviceLocker;
import com.torlelin.image.agent.CommandStatus;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.controller.ControllerContext;
import com.torlelin.image.agent.controller.wrapper.ArgumentIndex;
import com.torlelin.image.agent.controller.wrapper.CommandHandler;
import com.torlelin.image.agent.controller.wrapper.HandlerCommand;
import com.torlelin.image.agent.device.DeviceLog;
import com.torlelin.image.agent.device.DeviceMarker;
import com.torlelin.image.agent.device.DeviceWithInfo;
import com.torlelin.image.agent.wp.WPDeviceManager;
import com.torlelin.image.agent.wp.WindowsPhoneDevice;
import com.torlelin.imagestudio.logcat.DeviceLogWriter;
import com.torlelin.licenseutil.LicenseManager2;
import com.torlelin.utils.EventBus2;

import java.awt.Rectangle;
import java.util.Map;
import java.util.concurrent.locks.Lock;

@HandlerCommand(commandNames = {"setDevice", "setApplicationTitle"})
public class SetDeviceHandler extends CommandHandler {

    // Taken from argument 0; it may be replaced by the device's full name once lookup resolves it.
    @ArgumentIndex(0)
    private String newDeviceName;

    // Set during buildResult and read by the private step methods, which run only after
    // findDeviceOrThrow has filled it.
    private Device deviceToSet;

    public SetDeviceHandler(ControllerContext controllerContext, CommandStatus commandStatus) {
        super(controllerContext, commandStatus);
    }

    @Override
    public Map<String, ?> buildResult() {
        // The marker is posted before any check, even when the same device is selected again.
        DeviceMarker deviceMarker = new DeviceMarker();
        EventBus2.post(deviceMarker);
        log.info("Set device to: " + newDeviceName);

        if (controllerContext.isDuringLockDevice()) {
            this.state.setReport(false);
        }

        // Re-selecting the current device marks the status true and only notes the repeat; there
        // is no locking, monitoring or viewport work.
        if (newDeviceName != null && newDeviceName.equals(controllerContext.getDeviceName())) {
            reportingLogic.setErrorLine(this.state, newDeviceName + " already set");
            this.state.setStatus(true);
            return reportingLogic.buildResponse(this.state, 5, DeviceManager.getInstance().findOrCreateDevice(controllerContext.getDeviceName()));
        } else {

            // Runs before the new lookup, so the old device stops being monitored even if the
            // switch fails.
            stopPreviousDeviceMonitoring();

            // Saved so the catch block can restore them; info stays null when no device was set.
            String oldDeviceName = controllerContext.getDeviceName();
            DeviceInfoImpl oldDeviceInfo = null;
            if (oldDeviceName != null) {
                oldDeviceInfo = controllerContext.getDeviceInfo();
            }
            deviceToSet = null;
            try {
                deviceToSet = findDeviceOrThrow();
                Lock lock = null;

                // From here on, the context, reports and error text all use the manager's full
                // name.
                if (!newDeviceName.equals(deviceToSet.getFullName())) {
                    log.info("Changing current device name from " + newDeviceName + " to " + deviceToSet.getFullName());
                    newDeviceName = deviceToSet.getFullName();
                }

                // If acquireStateLock throws, lock stays null and nothing is unlocked; otherwise
                // the finally block releases it after both the return and any exception.
                try {
                    lock = deviceToSet.acquireStateLock();
                    // Runs before binding, so a device in an unusable state or without a valid
                    // license is never bound.
                    ensureDeviceUsable();
                    ControllerManager.getInstance().bindDeviceToClient(controllerContext, deviceToSet);
                    // Monitor the device
                    DeviceManager.initDeviceMonitor(deviceToSet, false);
                    DeviceHelper.recoverDevice(deviceToSet);
                    applyDeviceSelection();
                    // Runs after the context already names the new device; a zone failure throws,
                    // and the catch block rolls the name back.
                    verifyViewport();
                    configureAndroidDevice();
                    updateScreen();
                    publishDeviceInfo();
                    return reportingLogic.buildResponse(this.state, 5, deviceToSet);
                } finally {
                    if (lock != null) {
                        lock.unlock();
                    }
                }
            } catch (DeviceNeedsRecoveryException ex) {
                // Rethrown to the caller without the rollback below.
                throw ex;
            } catch (Throwable e) {
                controllerContext.setViewport(new Rectangle());
                reportingLogic.setErrorLine(this.state, "Set application title to: " + newDeviceName);
                this.state.setStatus(false);
                this.state.setException(e);
                this.state.setErrorMessage("Failed to set device to: " + newDeviceName + ", " + e.getMessage());

                // The cast requires the context to implement ControllerInterface, and ownership is
                // checked by serial number.
                Device deviceDescriptor = DeviceManager.getInstance().findOrCreateDevice(newDeviceName);
                // Release the device's lock if the device is not owned by
                // the current controller.
                if (deviceDescriptor != null && !((ControllerInterface) controllerContext).ownsDeviceBySN(deviceDescriptor.getDeviceInfo().getSerialNumber())) {
                    DeviceLocker.getInstance().releaseDevice(newDeviceName, false, false);
                }
                controllerContext.setDeviceName(oldDeviceName);
                controllerContext.setDeviceInfo(oldDeviceInfo);
                return reportingLogic.buildExceptionResponseWithSt(this.state, e, "Failed to set device to " + newDeviceName, 1, deviceDescriptor);
            }
        }
    }

    // The detailed device string becomes the command's text before the info is posted on the event
    // bus.
    private void publishDeviceInfo() {
        DeviceInfoImpl deviceInfo = deviceToSet.getDeviceInfo();
        state.setText(deviceInfo.toDetailedString());
        DeviceWithInfo deviceWithInfo = new DeviceWithInfo(deviceInfo);
        EventBus2.post(deviceWithInfo);
    }

    private void verifyViewport() {
        verifyDeviceViewport(this.state, deviceToSet);
    }

    // Clears any earlier error and marks success; later steps that fail throw, and the catch block
    // then sets the status back to false.
    private void applyDeviceSelection() {
        controllerContext.setDeviceName(newDeviceName);
        reportingLogic.setErrorLine(this.state, "Set device to: " + newDeviceName);
        reportingLogic.setDeviceName(newDeviceName);
        DeviceInfoImpl deviceInfo = deviceToSet.getDeviceInfo();
        controllerContext.setDeviceInfo(deviceInfo);
        controllerContext.getZoneController().setScreenProvider(deviceToSet);
        this.state.setErrorMessage(null);
        this.state.setException(null);
        this.state.setStatus(true);
    }

    private void updateScreen() {
        this.state.assignScreenshot(controllerContext.getScreenFrom(deviceToSet, true));
    }

    // Only Android devices have their injector disabled; other types are left as they are.
    private void configureAndroidDevice() {
        if (deviceToSet.getDeviceType() == DeviceType.ANDROID) {
            ((AndroidDevice) deviceToSet).getInjector().setEnabled(false);
        }
    }

    // Fails on a null or empty zone, for example width 0 with height 1920.
    private void verifyDeviceViewport(CommandStatus statusMessage, Device deviceDescriptor) {
        final Rectangle rectangle = updateViewport(deviceDescriptor, statusMessage);
        if (rectangle == null || rectangle.width == 0 || rectangle.height == 0) {
            throw new InternalException(null, "Failed to identify device " + newDeviceName, "DEVICE_INTERACTION");
        }
    }

    // The cast requires a WindowsPhoneDevice. A device not on USB fails at once; if the agent is
    // reachable, a coded UI test runs before the viewport update, and otherwise the device is
    // rebooted and the viewport is updated only if the agent responds afterwards.
    private void ensureDeviceReady(CommandStatus statusMessage, Device deviceDescriptor) {
        WindowsPhoneDevice wpDevice = (WindowsPhoneDevice) deviceDescriptor;
        if (!wpDevice.isConnectedViaUsb()) {
            throw new InternalException(null, "Failed to identify device " + newDeviceName, "DEVICE_INTERACTION");
        } else if (wpDevice.isAgentReachable()) {
            WPDeviceManager.getInstance().runCodedUITest(wpDevice);
            updateViewport(deviceDescriptor, statusMessage);
        } else {
            wpDevice.reboot();
            if (wpDevice.isAgentReachable()) {
                updateViewport(deviceDescriptor, statusMessage);
            }
        }
    }

    private Rectangle updateViewport(final Device deviceDescriptor, CommandStatus statusMessage) {
        final Rectangle rectangle = DeviceHelper.getDeviceRectangle(deviceDescriptor, statusMessage);
        // The context receives the rectangle even when it is null or empty.
        controllerContext.setViewport(rectangle);
        return rectangle;
    }

    private Device findDeviceOrThrow() {
        Device deviceDescriptor = DeviceManager.getInstance().findOrCreateDevice(newDeviceName);
        if (null == deviceDescriptor) {
            throw new InternalException(null, "Failed to identify device " + newDeviceName, "DEVICE_INTERACTION");
        }
        return deviceDescriptor;
    }

    // The state is checked before the license, which is validated per device type and client id.
    private void ensureDeviceUsable() {
        if (!DeviceHelper.isDeviceReady(deviceToSet)) {
            throw new InternalException(null, "The device: " + newDeviceName + " is " + deviceToSet.getState().getStatusName(), "DEVICE_INTERACTION");
        }
        LicenseManager2.getInstance().validateLicense(deviceToSet.getDeviceType(), controllerContext.getClientId());
    }

    // Failures here are only logged, so switching continues; the DeviceLog carries the old serial
    // with an empty string.
    private void stopPreviousDeviceMonitoring() {
        try {
            Device currentDevice = null;
            if (controllerContext.getDeviceName() != null) {
                currentDevice = DeviceManager.getInstance().findOrCreateDevice(controllerContext.getDeviceName());
            }
            if (currentDevice != null) {
                DeviceLogWriter.stopWithReason(currentDevice, "This device is no longer in focus");
                DeviceLog deviceLog = new DeviceLog(currentDevice.getDeviceInfo().getSerialNumber(), "");
                EventBus2.post(deviceLog);
            }
        } catch (Exception e) {
            log.warn("Could not stop logging and monitoring on old device " + controllerContext.getDeviceName());
        }
    }

    @Override
    public String toString() {
        return "SetDeviceHandler{" +
                "newDeviceName='" + newDeviceName + '\'' +
                ", deviceToSet=" + deviceToSet +
                ", stat=" + state +
                '}';
    }
}
