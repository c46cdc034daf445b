/*
 * Installs apps on a remote simulator through IosDeviceController.remoteInstall. A bundle path is
 * sent as given. A directory is copied into a temp folder as a .app subfolder, zipped, and the
 * zip's path is sent. Either way, the returned AppInfo is built by toPackageVersion before the
 * install, so a metadata failure stops everything before anything is sent.
 */
package com.torlelin.device.ios;

import com.torlelin.device.IosDeviceController;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.AppInfo;
import com.torlelin.device.instrumentation.ios.IpaExtractor;
import com.torlelin.image.agent.InternalException;
import com.torlelin.ios.simulator.SimulatorAppManager;
import com.torlelin.utils.TempFileManager;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

class RemoteAppInstaller extends AppInstaller {

    private static Logger _log = Logger.getLogger(SimulatorDevice.class);
    RemoteAppInstaller(DeviceInfoImpl deviceInfo) {
        super(deviceInfo);
    }

    @Override
    public AppInfo installByBundle(String appPath) {
        // Reading the metadata first means a bad bundle fails before the remote install is
        // attempted.
        AppInfo activityVersion = toPackageVersion(SimulatorAppManager.getAppInfo(appPath));
        IosDeviceController.remoteInstall(deviceInfo, appPath);
        return activityVersion;
    }

    @Override
    protected AppInfo installFromFile(File appFile) {
        File tempZipFile = null;
        File tempAppDir = null;
        try {
            AppInfo appVersion = toPackageVersion(SimulatorAppManager.getAppInfoFromDirectory(appFile));
            tempAppDir = TempFileManager.getInstance().createTempDir(appFile.getName(), "", tempDirName);
            // Example: appFile "MyApp" becomes tempAppDir/MyApp.app, and the zip then holds that
            // folder under its .app name.
            File tempInternalAppDir = new File(tempAppDir, appFile.getName() + ".app");
            // mkdirs also returns false when the folder already exists, and that case is treated
            // as failure too.
            boolean created = tempInternalAppDir.mkdirs();
            if (!created) {
                throw new InternalException(null, "iOS - Simulators - Failed to create .app dir", "INTERNAL_ERROR");
            }
            //Copy dir tree to the temp destination
            FileUtils.copyDirectory(appFile, tempInternalAppDir);
            // The zip is named after the bundle id taken from the metadata read above.
            tempZipFile = TempFileManager.getInstance().getOrCreateTempFile(appVersion.getPackageName(), ".zip", tempDirName, false);
            IpaExtractor.zip(tempAppDir, tempZipFile);

            IosDeviceController.remoteInstall(deviceInfo, tempZipFile.getAbsolutePath());
            return appVersion;
        } catch (Exception e) {
            String errorMsg = "iOS Simulator - failed to install application";
            _log.error("iOS Simulator - failed to install application  " + e.getMessage());
            throw new InternalException(e, errorMsg, "OPERATION_FAILURE");
        } finally {
            //Delete temp work dir
            forceDelete(tempZipFile);
            forceDelete(tempAppDir);

        }
    }


    /**
     * An IOException from deletion is logged and swallowed, so cleanup does not replace the
     * install result or the original exception.
     */
    private void forceDelete(File file) {
        try {
            if (null != file) {
                FileUtils.forceDelete(file);
            }
        } catch (IOException e) {
            _log.error("Failed to delete dir: " + file + " ," + e.getMessage());
        }
    }
}
