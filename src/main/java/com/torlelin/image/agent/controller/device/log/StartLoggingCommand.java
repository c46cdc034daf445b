/*
 * Handles startLoggingDevice. It maps the client-supplied file or directory path to a local one,
 * starts writing the device log there and reports the resulting file location in the status text.
 */
package com.torlelin.image.agent.controller.device.log;

import com.torlelin.device.Device;
import com.torlelin.image.agent.CommandStatus;
import com.torlelin.image.agent.controller.ControllerContext;
import com.torlelin.image.agent.controller.device.NamedDeviceCommand;
import com.torlelin.image.agent.controller.wrapper.ArgumentIndex;
import com.torlelin.image.agent.controller.wrapper.HandlerCommand;
import com.torlelin.imagestudio.logcat.DeviceLogWriter;

import java.util.Map;

@HandlerCommand(commandNames = "startLoggingDevice")
public class StartLoggingCommand extends NamedDeviceCommand {

    public StartLoggingCommand(ControllerContext controllerContext, CommandStatus st) {
        super(controllerContext, st);
    }

    @ArgumentIndex(0)
    private String path;

    @Override
    public Map<String, ?> executeOnDevice(Device device) {
        final CommandStatus status = getSt();

        // Falls back to an empty name when the device has no info, so the messages can still be
        // built.
        String deviceName = device.getDeviceInfo() != null ?
                device.getDeviceInfo().getName() : "";
        reportingLogic.setErrorLine(status, "Start writing device log for " + deviceName);

        // A missing path returns an error response at once. The status flag is not set here, and
        // neither the mapping nor the writer is reached.
        if (path == null || path.isEmpty()) {
            status.setErrorMessage("Failed to start logging for device: " + deviceName + "." +
                    " Must provide path to file or directory");
            return reportingLogic.buildResponse(status, 1, device);
        }

        path = getExternalClientFileMapping().createFileMapping(path, true);
        String deviceLogFileUri = DeviceLogWriter.start(device, path, false);
        // A null or empty file location from the writer counts as a failure to start.
        if (deviceLogFileUri != null && !deviceLogFileUri.isEmpty()) {
            status.setText("Writing device log to " + deviceLogFileUri);
            status.setStatus(true);
        } else {
            status.setErrorMessage("Failed to start logging for device: " + deviceName +
                    ". see SeeTest log for details");
            status.setStatus(false);
        }
        return reportingLogic.buildResponse(status, device);
    }
}
