/*
 * Sends log calls to a device-specific log service. It creates the Android or iOS implementation
 * on first use, based on the device type in the current context.
 */
package com.torlelin.major.tom.pipeline;

import com.torlelin.device.DeviceType;
import com.torlelin.major.tom.interfaces.DeviceLogService;
import com.google.common.eventbus.EventBus;

public class DeviceLogServiceImpl extends BasicService implements DeviceLogService {
    private ContextHolder contextHolder;
    private DeviceLogService delegate;

    public DeviceLogServiceImpl(EventBus eventBus, ContextHolder contextHolder) {
        super(eventBus);
        this.contextHolder = contextHolder;
    }

    /**
     * Synchronized, so only one delegate is created. It is picked once and cached, so later
     * context changes do not switch it. An unsupported type throws and leaves delegate null, so
     * the next call tries again. A null type throws NullPointerException from the switch.
     */
    private synchronized DeviceLogService getDelegate() {
        if (delegate == null) {
            DeviceType deviceType = contextHolder.getDevicePipelineContext().getDeviceInfo().getDeviceType();
            switch (deviceType) {
                case ANDROID:
                    delegate = new AndroidLogService(contextHolder);
                    break;
                case IOS_APP:
                    delegate = new IosLogService(contextHolder);
                    break;
                default:
                    throw new IllegalStateException("Illegal device type " + deviceType);
            }
        }

        return delegate;
    }

    @Override
    public void clearLog() {
        getDelegate().clearLog();
    }

    @Override
    public String getLog() {
        return getDelegate().getLog();
    }
}
