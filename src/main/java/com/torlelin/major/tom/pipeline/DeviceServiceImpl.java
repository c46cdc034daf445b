/*
 * Turns a device init call into a new pipeline context published on the event bus, and ends the
 * process when asked to die.
 */
package com.torlelin.major.tom.pipeline;

import com.torlelin.device.DeviceType;
import com.torlelin.major.tom.DevicePipelineContext;
import com.torlelin.major.tom.def.DevInfo;
import com.torlelin.major.tom.interfaces.DeviceService;
import com.torlelin.major.tom.pipeline.event.NewContextEvent;
import com.google.common.eventbus.EventBus;

public class DeviceServiceImpl extends BasicService implements DeviceService {
    public DeviceServiceImpl(EventBus eventBus) {
        super(eventBus);
    }

    @Override
    public void init(String serialNumber, String name, DeviceType deviceType) {
        // The OS version is not supplied here, so it is set to "N/A".
        DevInfo devInfo = new DevInfo(serialNumber, name, deviceType, "N/A");
        DevicePipelineContext context = new DevicePipelineContext(devInfo, null);
        // StatusServiceImpl, sharing the same bus in ManagerTom, receives this event and makes the
        // context current.
        post(new NewContextEvent(context));
    }

    @Override
    public void die() {
        // Terminates the whole JVM with exit status 0, which also stops the server thread.
        System.exit(0);
    }
}
