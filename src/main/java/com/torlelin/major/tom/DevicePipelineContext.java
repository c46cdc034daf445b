/*
 * Holds the data for one device in a pipeline: a DevInfo record and an iOS device model fixed at
 * construction, plus a DeviceState that starts as DEAD and is changed through setDeviceState.
 * NO_CONTEXT is one static instance built from DevInfo.NO_INFO with a null model, so its state is
 * shared by all code that uses it.
 */
package com.torlelin.major.tom;

import com.torlelin.device.ios.IosDeviceModel;
import com.torlelin.major.tom.def.DevInfo;
import com.torlelin.major.tom.def.DeviceState;

public class DevicePipelineContext {

    private DevInfo deviceInfo;
    private IosDeviceModel iosDeviceType;
    private DeviceState deviceState;
    public static final DevicePipelineContext NO_CONTEXT = new DevicePipelineContext(DevInfo.NO_INFO, null);

    public DevicePipelineContext(DevInfo deviceInfo, IosDeviceModel iosDeviceType) {
        this.deviceInfo = deviceInfo;
        this.iosDeviceType = iosDeviceType;
        // Every new context, NO_CONTEXT included, starts DEAD until a caller sets another state.
        this.deviceState = DeviceState.DEAD;
    }

    public DeviceState getDeviceState() {
        return deviceState;
    }

    public void setDeviceState(DeviceState deviceState) {
        this.deviceState = deviceState;
    }

    public DevInfo getDeviceInfo() {
        return deviceInfo;
    }

    public IosDeviceModel getIosDeviceType() {
        return iosDeviceType;
    }

    @Override
    public String toString() {
        return "DevicePipelineContext{" +
                "deviceInfo=" + deviceInfo +
                ", iosDeviceType=" + iosDeviceType +
                ", deviceState=" + deviceState +
                '}';
    }
}
