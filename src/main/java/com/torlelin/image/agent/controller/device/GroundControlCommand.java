/*
 * Base for command handlers that act on the GroundControl bound to the serial number of the
 * context's current device. The final buildResult checks that device info is set, resolves the
 * control, and hands it to the subclass. Failures come back as error responses rather than as
 * thrown exceptions.
 */
package com.torlelin.image.agent.controller.device;

import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.image.agent.CommandStatus;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.controller.ControllerContext;
import com.torlelin.image.agent.controller.wrapper.CommandHandler;
import com.torlelin.major.tom.GroundControl;
import com.torlelin.major.tom.GroundControlForDeviceEngine;

import java.util.Map;

/**
 *
 * Helper for {@link CommandHandler}, this implementation considers for it the
 * device its operating on once buildResult will be called. Implement
 * {@link #executeOnGroundControl(GroundControl)} of this class and buildResult
 * will be completed for you.
 *
 *
 */
public abstract class GroundControlCommand extends CommandHandler {

    public GroundControlCommand(ControllerContext controllerContext,
            CommandStatus commandStatus) {
        super(controllerContext, commandStatus);
    }

    /**
     * Missing device info is reported as USER_INPUT_ERROR with a hint to use setDevice. Any
     * exception from the lookup or from the subclass becomes a generic INTERNAL_ERROR response,
     * and the caught exception is not passed to it.
     */
    @Override
    public final Map<String, ?> buildResult() {
        DeviceInfoImpl deviceInfo = controllerContext.getDeviceInfo();
        if (deviceInfo == null) {
            return reportingLogic.buildErrorResponse(this.state, new InternalException(null,
                    "Device was not set.", "USER_INPUT_ERROR"),
                    "Please make sure to use setDevice command.", null);
        }

        try {
            GroundControl control = GroundControlForDeviceEngine.getInstance()
                    .getControlForDeviceSn(deviceInfo.getSerialNumber());
            return executeOnGroundControl(control);
        } catch (Exception e) {
            return reportingLogic.buildErrorResponse(this.state,
                    new InternalException(null, "Can not access device.",
                            "INTERNAL_ERROR"),
                    "Can not access device.", null);
        }
    }

    /**
     * Subclasses return the full response map and receive whatever control the engine returned for
     * the serial number.
     */
    protected abstract Map<String, ?> executeOnGroundControl(GroundControl control);

}
