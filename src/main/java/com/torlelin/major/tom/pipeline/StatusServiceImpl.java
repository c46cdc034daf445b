/*
 * Holds the current device pipeline context and reports the device's serial number and state from
 * it. It starts at NO_CONTEXT and replaces the context whenever a NewContextEvent arrives on the
 * bus. It also acts as the ContextHolder that the log services read their device from.
 */
package com.torlelin.major.tom.pipeline;

import com.torlelin.major.tom.DevicePipelineContext;
import com.torlelin.major.tom.interfaces.StatusService;
import com.torlelin.major.tom.pipeline.event.NewContextEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class StatusServiceImpl extends BasicService implements StatusService, ContextHolder {
    private static final Logger log = Logger.getLogger(StatusServiceImpl.class);
    private DevicePipelineContext devicePipelineContext = DevicePipelineContext.NO_CONTEXT;

    public StatusServiceImpl(EventBus eventBus) {
        super(eventBus);
    }

    @Override
    public DevicePipelineContext getDevicePipelineContext() {
        return devicePipelineContext;
    }

    /**
     * A null context is rejected with NullPointerException, so getStatus and the log services
     * never see a null context here.
     */
    public void setDevicePipelineContext(DevicePipelineContext devicePipelineContext) {
        if (devicePipelineContext == null) {
            throw new NullPointerException();
        }

        log.info("New context: " + devicePipelineContext);
        this.devicePipelineContext = devicePipelineContext;
    }

    @Override
    public Map<String, String> getStatus() {
        // A fresh map on each call, with keys "sn" for the serial number and "status" for the
        // device state's name.
        Map<String, String> status = new HashMap<>();
        status.put("sn", devicePipelineContext.getDeviceInfo().getSerialNumber());
        status.put("status", devicePipelineContext.getDeviceState().toString());
        return status;
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onNewContextEvent(NewContextEvent event) {
        setDevicePipelineContext(event.getContext());
    }
}
