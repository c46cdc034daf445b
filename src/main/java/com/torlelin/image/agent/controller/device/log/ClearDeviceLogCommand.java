/*
 * Handles the clearDeviceLog command by asking a ground control device log service to clear the
 * log and reporting the outcome.
 */
package com.torlelin.image.agent.controller.device.log;

import com.torlelin.image.agent.CommandStatus;
import com.torlelin.image.agent.controller.ControllerContext;
import com.torlelin.image.agent.controller.device.GroundControlCommand;
import com.torlelin.image.agent.controller.wrapper.HandlerCommand;
import com.torlelin.major.tom.GroundControl;
import com.torlelin.major.tom.interfaces.DeviceLogService;

import java.util.Map;

@HandlerCommand(commandNames = "clearDeviceLog")
public class ClearDeviceLogCommand extends GroundControlCommand {

    public ClearDeviceLogCommand(ControllerContext controllerContext, CommandStatus st) {
        super(controllerContext, st);
    }

    @Override
    protected Map<String, ?> executeOnGroundControl(GroundControl groundControl) {

        reportingLogic.setErrorLine(getSt(), "Clear Device Log");

        // Any throwable from creating the service or from clearing returns an exception response,
        // so the status below is set to true only after clearLog returns.
        try {
            DeviceLogService deviceLogService = groundControl.createService(DeviceLogService.class);
            deviceLogService.clearLog();
        } catch (Throwable t) {
            return buildExceptionResponse(t, "Failed to clear device log");
        }

        getSt().setStatus(true);
        return buildResponse(5);
    }
}
