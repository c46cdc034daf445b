/*
 * Declares what a controller exposes to its helpers: reporting logic, client file mapping,
 * execution settings, the image searcher served as the zone controller, and the device's name,
 * info, viewport and recovery flag. Implementations provide both the reads and the setters.
 */
package com.torlelin.image.agent.controller;

import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.mirror.Screen;
import com.torlelin.filemapping.ExternalClientFileMapping;
import com.torlelin.image.DeviceController;
import com.torlelin.image.ImageSearcher;
import com.torlelin.imagestudio.model.Project;

import java.awt.Rectangle;

public interface ControllerContext {

    ReportingLogic getReportingLogic();

    ExternalClientFileMapping getExternalClientFileMapping();

    ExecutionConfig getExecutionConfiguration();

    boolean isDuringLockDevice();

    ImageSearcher getZoneController();

    /**
     * There are two ways to replace the zone controller: one with no arguments and one built for a
     * given Project.
     */
    void setNewZoneController();

    void setNewZoneController(Project project);

    String getClientId();

    String getDeviceName();

    Screen getScreenFrom(DeviceController deviceController, boolean flag);

    void setViewport(Rectangle viewport);

    void setInRecovery(boolean inRecovery);

    void setDeviceName(String deviceName);

    DeviceInfoImpl getDeviceInfo();

    void setDeviceInfo(DeviceInfoImpl deviceInfo);
}
