/*
 * Builds the status, device and device-log services around one shared Guava EventBus and registers
 * each under its interface. bootstrap must run before the getters return non-null. The device-log
 * service is created last because its factory reads the statusService field, which is its context
 * source.
 */
package com.torlelin.major.tom;

import com.torlelin.major.tom.interfaces.DeviceLogService;
import com.torlelin.major.tom.interfaces.DeviceService;
import com.torlelin.major.tom.interfaces.StatusService;
import com.torlelin.major.tom.pipeline.BasicService;
import com.torlelin.major.tom.pipeline.DeviceLogServiceImpl;
import com.torlelin.major.tom.pipeline.DeviceServiceImpl;
import com.torlelin.major.tom.pipeline.StatusServiceImpl;
import com.google.common.eventbus.EventBus;

import java.util.function.Function;

/**
 * Manager for all Major-Tom-augmented activities.
 * Needs to be bootstrapped in order to work properly. see {@link #bootstrap()}.
 */
public class ManagerTom extends MajorTomManager {
    /**
     * Shared by every service made here, so events posted by one reach the subscribers of the
     * others.
     */
    private final EventBus eventBus = new EventBus();

    private StatusServiceImpl statusService;
    private DeviceServiceImpl deviceService;
    private DeviceLogServiceImpl deviceLogService;

    public void bootstrap() {
        statusService = registerBasicService(StatusService.class, StatusServiceImpl::new);
        deviceService = registerBasicService(DeviceService.class, DeviceServiceImpl::new);
        deviceLogService = registerBasicService(
                DeviceLogService.class, bus -> new DeviceLogServiceImpl(bus, statusService));
    }

    public StatusService getStatusService() {
        return statusService;
    }

    public DeviceService getDeviceService() {
        return deviceService;
    }

    /**
     * Builds the service from the shared bus, registers it under iface, and returns the concrete
     * type so callers keep access to its implementation.
     */
    private <T extends BasicService> T registerBasicService(Class<? super T> iface,
                                                            Function<EventBus, T> factory) {
        T service = factory.apply(eventBus);
        registerArbitraryService(iface, service);
        return service;
    }
}
