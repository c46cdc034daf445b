/*
 * Turns an application location string into an install on a simulator device, leaving the actual
 * install to subclasses. installApplication rejects URLs and hands an existing regular file to
 * installByBundle. Otherwise it passes installFromFile either the directory itself or the local
 * file that AppManager finds for the location and the device's tags. toPackageVersion is a shared
 * helper that subclasses use to turn simulator app metadata into the device-level AppInfo they
 * return.
 */
package com.torlelin.device.ios;

import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.image.agent.InternalException;
import com.torlelin.imagestudio.apps.AppDescriptor;
import com.torlelin.imagestudio.apps.AppManager;
import com.torlelin.utils.FileUtils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.apache.log4j.Logger;

abstract class AppInstaller {

    private static Logger _log = Logger.getLogger(SimulatorDevice.class);
    final DeviceInfoImpl deviceInfo;

    AppInstaller(DeviceInfoImpl deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * Folder name that subclasses pass to TempFileManager for their temporary directories and
     * files.
     */
    final static String tempDirName = "simulator_temp_app";


    /**
     * The URL check runs first, so a URL string is never treated as a path or looked up in
     * AppManager.
     */
    public com.torlelin.device.AppInfo installApplication(String appLocation) {
        if (FileUtils.isUrl(appLocation)) {
            throw new InternalException(null, "Failed to install application: " + appLocation + ". URL is not supported.", "USER_INPUT_ERROR");
        }

        Path pathToApp = Paths.get(appLocation);
        File appToInstall = pathToApp.toFile();
        _log.debug("iOS Simulators - Install application on simulator " + this.deviceInfo.getSerialNumber()
                + ", application path: " + appLocation);
        //A regular file is installed as is
        if (appToInstall.exists() && appToInstall.isFile()) {
            // The original string is passed on, not the resolved Path, so the subclass sees
            // exactly what the caller gave.
            return installByBundle(appLocation);

        }

        File localAppFile;
        //Otherwise use the directory itself or look the application up by its location
        if (appToInstall.isDirectory()) {
            localAppFile = appToInstall;
        } else {
            // Reached for any location that is neither an existing file nor a directory, including
            // paths that do not exist. A null descriptor and a descriptor with no local file both
            // become null through the Optional.
            final AppDescriptor appDescriptor = AppManager.getInstance().findApplication(appLocation, deviceInfo.getTags());
            localAppFile = Optional.ofNullable(appDescriptor).map(d -> d.getLocalFile()).orElse(null);
        }
        // Both lookup outcomes above end here as a user input error rather than a later failure in
        // the subclass.
        if (null == localAppFile) {
            throw new InternalException(null, "Failed to install application: " + appLocation + ", application not found", "USER_INPUT_ERROR");
        }
        _log.debug("iOS Simulator - install application - " + localAppFile);
        return installFromFile(localAppFile);
    }


    public abstract com.torlelin.device.AppInfo installByBundle(String appLocation);

    protected abstract com.torlelin.device.AppInfo installFromFile(File appDirPath);

    /**
     * Convert app info to a package version, preferring the build version over the version
     *
     * @param appInfo
     * @return
     */
    static com.torlelin.device.AppInfo toPackageVersion(AppInfo appInfo) {
        try {
            com.torlelin.device.AppInfo packageActivityVersion = new com.torlelin.device.AppInfo();
            packageActivityVersion.setPackageName(appInfo.getBundleId());
            // The build version wins whenever it is non-null. For example, version "2.1" with
            // build "45" gives version "45".
            if (null != appInfo.getBuildVersion()) {
                packageActivityVersion.setVersion(appInfo.getBuildVersion());
            } else {
                packageActivityVersion.setVersion(appInfo.getVersion());
            }
            return packageActivityVersion;
        } catch (Exception e) {
            _log.error("iOS Simulator - failed to parse application info", e);
            throw new InternalException(e, "iOS Simulator - failed to parse application info", "UNKNOWN");
        }
    }

}
