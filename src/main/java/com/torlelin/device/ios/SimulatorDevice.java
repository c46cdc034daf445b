package com.torlelin.device.ios;

import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.image.agent.InternalException;
import com.torlelin.ios.simulator.IosSimulatorControl;

import java.io.File;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Installs applications on a simulator of this machine through the simulator control.
 */
class SimulatorDevice extends AppInstaller {

    private static Logger _log = Logger.getLogger(SimulatorDevice.class);

    private final IosSimulatorControl simulatorControl;

    SimulatorDevice(DeviceInfoImpl deviceInfo, IosSimulatorControl simulatorControl) {
        super(deviceInfo);
        this.simulatorControl = simulatorControl;
    }

    @Override
    public com.torlelin.device.AppInfo installByBundle(String appLocation) {
        return installFromFile(new File(appLocation));
    }

    @Override
    protected com.torlelin.device.AppInfo installFromFile(File app) {
        _log.debug("iOS Simulator - installing " + app + " on " + deviceInfo.getSerialNumber());
        AppInfo installed = simulatorControl.installApp(deviceInfo.getSerialNumber(), app, new HashMap<>());
        if (installed == null) {
            throw new InternalException(null, "iOS Simulator - failed to install application " + app, "OPERATION_FAILURE");
        }
        return toPackageVersion(installed);
    }
}
