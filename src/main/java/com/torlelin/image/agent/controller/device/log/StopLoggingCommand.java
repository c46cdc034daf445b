/*
 * Handles stopLoggingDevice by stopping the device log writer and returning the log file's
 * client-side path as the status text. The status is always marked successful.
 */
package com.torlelin.image.agent.controller.device.log;

import com.torlelin.device.Device;
import com.torlelin.image.agent.CommandStatus;
import com.torlelin.image.agent.controller.ControllerContext;
import com.torlelin.image.agent.controller.device.NamedDeviceCommand;
import com.torlelin.image.agent.controller.wrapper.HandlerCommand;
import com.torlelin.imagestudio.logcat.DeviceLogWriter;

import java.util.Map;

@HandlerCommand(commandNames = "stopLoggingDevice")
public class StopLoggingCommand extends NamedDeviceCommand {

    public StopLoggingCommand(ControllerContext controllerContext, CommandStatus st) {
        super(controllerContext, st);
    }

    @Override
    protected Map<String, ?> executeOnDevice(Device device) {
        reportingLogic.setErrorLine(getSt(), "Stop writing device log");

        String logFile = DeviceLogWriter.stop(device);

        // The local file returned by stop is registered as additional headless info before its
        // path is converted for the client.
        getExternalClientFileMapping().addAdditionalHeadlessInfo(getSt(), logFile, false);

        getSt().setText(getClientPathFromLocalPath(logFile));
        getSt().setStatus(true);
        return reportingLogic.buildResponse(getSt(), device);
    }
}
