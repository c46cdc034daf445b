/*
 * Handles getDeviceLog. It fetches the log text from a ground control service and streams it into
 * a new file in the report folder, then returns a response carrying the file's path relative to
 * the client mapping. The log is fetched lazily through a supplier handed to the file writer. A
 * failed write is reported with a false status rather than an exception.
 */
package com.torlelin.image.agent.controller.device.log;

import com.torlelin.device.Device;
import com.torlelin.device.LogFileWriter;
import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.CommandStatus;
import com.torlelin.image.agent.controller.ControllerContext;
import com.torlelin.image.agent.controller.device.GroundControlCommand;
import com.torlelin.image.agent.controller.wrapper.HandlerCommand;
import com.torlelin.major.tom.GroundControl;
import com.torlelin.major.tom.interfaces.DeviceLogService;

import java.io.File;
import java.util.Map;

@HandlerCommand(commandNames = "getDeviceLog")
public class GetDeviceLogCommand extends GroundControlCommand {

    public GetDeviceLogCommand(ControllerContext controllerContext, CommandStatus st) {
        super(controllerContext, st);
    }

    @Override
    protected Map<String, ?> executeOnGroundControl(final GroundControl groundControl) {
        reportingLogic.setErrorLine(getSt(), "Get Device Log");

        String deviceName = controllerContext.getDeviceName();

        String deviceLogFileUri = null;
        try {
            deviceLogFileUri = buildLogFilePath();
            // Get the log data and stream it to the file.
            if (!LogFileWriter.getInstance().writeFile(() -> fetchLog(groundControl), deviceLogFileUri)) {
                reportingLogic.reportMessage(getSt(), "Failed to get log file for device: " + deviceName + " See system log for details");
                getSt().setStatus(false);
            } else {
                reportingLogic.reportMessage(getSt(), "Get device log for device: " + deviceName);
                getSt().setStatus(true);
            }

            Map response = buildResponse(5);
            // The path is added on both the success and the failure branch.
            response.put("path", getExternalClientFileMapping().getRelativePath(deviceLogFileUri));
            return response;
        } catch (Throwable t) {
            reportingLogic.setErrorLine(getSt(), "Get device log for device: " + deviceName);
            return buildExceptionResponse(t, "Failed to get device log for device: " + deviceName);
        }
    }

    private String fetchLog(GroundControl groundControl) {
        DeviceLogService deviceLogService = groundControl.createService(DeviceLogService.class);
        return deviceLogService.getLog();
    }

    /**
     * Non-Android devices use the device type's toString in the file name; Android uses its type
     * string. If the file already exists, a nanosecond timestamp suffix is appended once, e.g.
     * name becomes name_123456789. The suffixed name is not checked again.
     */
    private String buildLogFilePath() {
        String directoryUri = reportingLogic.getReportFolder();
        String fileName;
        if (!controllerContext.getDeviceInfo().getDeviceType().equals(DeviceType.ANDROID)) {
            fileName = Device.buildLogFileName(controllerContext.getDeviceName(),
                    controllerContext.getDeviceInfo().getDeviceType().toString());
        } else {
            fileName = Device.buildLogFileName(controllerContext.getDeviceName(),
                    controllerContext.getDeviceInfo().getDeviceType().getDeviceTypeString());
        }
        File deviceLog = new File(directoryUri, fileName);
        if (deviceLog.exists()) {
            fileName += ("_" + System.nanoTime());
            deviceLog = new File(directoryUri, fileName);
        }
        return deviceLog.getAbsolutePath();
    }
}
