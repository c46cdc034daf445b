package com.torlelin.image.agent.controller.device;

import com.torlelin.device.Device;
import com.torlelin.image.agent.CommandStatus;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.controller.ControllerContext;
import com.torlelin.image.agent.controller.wrapper.CommandHandler;

import java.util.Map;

/**
 *
 * Helper for {@link CommandHandler}, this implementation considers for it the
 * device its operating on once buildResult will be called. Implement
 * {@link #executeOnDevice(Device)} of this class and buildResult will
 * be completed for you.
 *
 *
 */
public abstract class NamedDeviceCommand extends CommandHandler {

    public NamedDeviceCommand(ControllerContext context, CommandStatus commandStatus) {
        super(context, commandStatus);
    }

    @Override
    public final Map<String, ?> buildResult() {
        // Both guards return an error response instead of throwing, so executeOnDevice only ever
        // runs with a device that exists and is in a ready state.
        String deviceName = controllerContext.getDeviceName();
        if (deviceName == null) {
            return reportingLogic.buildErrorResponse(this.state, new InternalException(null, "Device was not set.", "INTERNAL_ERROR"), "Device was not set.", null);
        }
        Device device;
        try {
            device = DeviceHelper.getDeviceOrThrow(deviceName);
        } catch (Exception e) {
            // The response carries the lookup's own message. Exceptions thrown later inside
            // executeOnDevice are not caught here.
            return reportingLogic.buildErrorResponse(this.state, new InternalException(e, "Can not access device.", "INTERNAL_ERROR"), e.getMessage(), null);
        }
        return executeOnDevice(device);
    }

    /**
     * Device is not null at this point.
     */
    protected abstract Map<String, ?> executeOnDevice(Device deviceDescriptor);

}
