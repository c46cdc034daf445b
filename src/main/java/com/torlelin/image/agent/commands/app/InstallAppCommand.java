/*
 * Installs an application on the command's device and records what was installed in the status.
 * execute first splits the requested path into a location and an optional version through
 * resolveApp. It then chooses an install call by the device's runtime type, checking
 * AndroidDeviceApi, SimulatorDevice2 and ExtendedDevice in that order before falling back to the
 * generic Device method. When the call returns app info, the package name and version are copied
 * into the status, and the status is then marked successful and found.
 */
package com.torlelin.image.agent.commands.app;

import com.torlelin.device.AppInfo;
import com.torlelin.device.Device;
import com.torlelin.device.ExtendedDevice;
import com.torlelin.device.AndroidDeviceApi;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.instrumentation.android.KeystoreConfig;
import com.torlelin.device.ios.SimulatorDevice2;
import com.torlelin.image.agent.CommandStatus;
import com.torlelin.image.agent.commands.BaseCommand;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.logging.LoggerFactory2;

import org.apache.log4j.Logger;

public class InstallAppCommand extends BaseCommand {

    private static Logger log = LoggerFactory2.getLogger(InstallAppCommand.class);

    private boolean reinstall;
    private boolean keepData;
    private String appPath;
    private int flags;
    private final KeystoreConfig instrumentation;

    public InstallAppCommand(CommandStatus status, int timeout, String appPath, 
                             boolean reinstall, boolean keepData, int flags, KeystoreConfig instrumentation) {
        super(status, timeout);
        this.reinstall = reinstall;
        this.keepData = keepData;
        this.appPath = appPath;
        this.flags = flags;
        this.instrumentation = instrumentation;
    }

    @Override
    public void execute() {
        // An unknown or unset serial gives a null device, which matches none of the instanceof
        // checks and fails with a NullPointerException in the final branch.
        Device device = DeviceManager.getInstance().getDeviceBySerialNumber(getDeviceSerialNumber());
        AppLocation resolvedAppLocation = resolveApp(appPath);
        AppInfo packageActivity;

        // If a device class implements more than one of these types, the first matching branch
        // wins.
        if (device instanceof AndroidDeviceApi) {
            packageActivity = ((AndroidDeviceApi) device).getPackageActivityVersion(resolvedAppLocation.getApplicationPath(), reinstall, keepData, 
                                flags, resolvedAppLocation.getVersion(), instrumentation);
            getSt().putAttribute("Main Activity", packageActivity.getActivityName());
        } else if (device instanceof SimulatorDevice2) {
            packageActivity = device.getPackageActivityDetail(appPath ,false);
        } else if (device instanceof ExtendedDevice) {
            ExtendedDevice extedededDevice = (ExtendedDevice) device;
            packageActivity = extedededDevice.findPackageActivityDetail(resolvedAppLocation.getApplicationPath(), reinstall, reinstall,
                	resolvedAppLocation.getVersion());
        } else {
            packageActivity = device.findPackageActivity(resolvedAppLocation.getApplicationPath(), reinstall,
                resolvedAppLocation.getVersion());
        }

        if (packageActivity != null) {
            getSt().putAttribute("Package", packageActivity.getPackageName());
            getSt().putAttribute("Version", packageActivity.getVersion());
        }
        // Success is recorded whether or not app info came back.
        getSt().setStatus(true);
        getSt().setFound(true);

    }

    // A cloud reference may carry a ":version" suffix after the application name
    private AppLocation resolveApp(String appPath) {
        // Paths accepted as files or URLs are never split on colons.
        if (isFileOrUrl(appPath)) {
            return new AppLocation(appPath);
        } else {
            // For "cloud:MyApp:2.1" the prefix is dropped and the split gives [MyApp, 2.1], so the
            // result is file "cloud:MyApp" with version "2.1". "cloud:MyApp" on its own splits
            // into one part and keeps no version.
            String[] split = appPath.replace("cloud:", "").split(":");
            if (split.length <= 1) {
                return new AppLocation(appPath);
            } else {
                String version = split[1].trim();
                // Removing ":" + version from the original text keeps the cloud: prefix, and
                // String.replace removes every occurrence of that substring, not only the suffix.
                String file = appPath.replace(":" + version, "");
                return new AppLocation(file, version);
            }
        }
    }

    private boolean isFileOrUrl(String appPath) {
        // A cloud: prefix always wins, even when the rest of the text would pass as a file path or
        // URL.
        return !appPath.startsWith("cloud:") && (
                FileUtils.isFilePath(appPath) || com.torlelin.utils.FileUtils.isUrl(appPath));
    }
}
