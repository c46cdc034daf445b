/*
 * Models an Android watch. Every constructor sets the device category to WATCH, and both install
 * and launch reject instrumented apps. installApp resolves the app through a URL download, the
 * local file system or the app repository, uninstalls any existing copy of the package, then
 * installs the apk. clearAppData uninstalls through a pm shell command, routing "cloud:" names to
 * the cloud uninstall path. launch strips any cloud prefix, splits the app id into package and
 * activity, and starts it.
 */
package com.torlelin.device;

import com.android.ddmlib.IDevice;
import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.image.agent.InternalException;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.device.instrumentation.android.ApkBuildTools;

import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.imagestudio.apps.AppData;
import com.torlelin.imagestudio.apps.AppRepository;

import java.io.File;

public final class WatchDevice extends AbstractAndroidDevice {

   public WatchDevice(IDevice device) {
      super(device);
      setDeviceType(DeviceCategory.WATCH);
      // Only this constructor also writes the category into deviceInfo directly.
      deviceInfo.deviceCategory = DeviceCategory.WATCH;
   }
   
   public WatchDevice(DeviceInfoImpl deviceInfo) {
      super(deviceInfo);
      setDeviceType(DeviceCategory.WATCH);
   }
   
   public WatchDevice(CloudServerDeviceInfo deviceInfo) {
      super(deviceInfo);
      setDeviceType(DeviceCategory.WATCH);
   }

   @Override
   public final void unlockDevice() {
      // Key event 82 is sent first, then after a 200 ms pause a HOME key is sent as text.
      runShellArgs("input keyevent 82");
      ImageStudioHelpers.sleep(200L);
      sendText("{HOME}", null, -1, false, 0, 0);
   }
   
	@Override
	public final AppInfo installApp(String appPath, boolean instrument, boolean isMainApp) {
		reconnect();
		// reconnect has already run, but instrumentation is rejected before any download or
		// repository lookup.
		if (instrument) {
			String msg = "Instrumented application is not supported in android watch devices";
			_log.error(msg);
			throw new InternalException(null, msg, InternalException.USER_INPUT_ERROR);
		}
		String appName = null;
		String appVersion = null;
        String tempFile = downloadIfUrl(appPath);
		File f = new File(tempFile);
		// A path that is not an existing file is used as a repository key. Cloud apps hand off the
		// whole install, and local entries supply the file, package name and version.
		if (!f.exists()) {
			// find in registry
			if (0 == AppRepository.getInstance().size()) {
				// load the registry when it is empty
				AppRepository.getInstance().load();
			}
			AppData ad = AppRepository.getInstance().getApp(tempFile);
			if (ad != null) {
				if(ad.cloudApp){
					return installCloudApp(ad, instrument, isMainApp);
				}
				else{
					tempFile = ad.getFile().getAbsolutePath();
					appName = ad.getPackageName();
					appVersion = ad.getVersion();
				}

			}
		}
		// If the path still names no file after the repository lookup, the install stops with a
		// RuntimeException.
		f = new File(tempFile);
		if (!f.exists()) {
			throw new RuntimeException("File not found: " + tempFile);
		}
        // When the repository gave no package name, it is read from the apk. Failures leave it
        // null, and the uninstall step is then skipped.
        if(appName == null){
            try {
                appName = ApkBuildTools.readApkInfo(new File(tempFile)).packageName;
            }
            catch(Exception e){

            }
        }
        if(appName != null){
            // runDetachedExecution is !isMainApp, so a main app is uninstalled with "-k", which
            // keeps its data and cache, while other apps are removed fully.
            clearAppData(appName, !isMainApp, false);
        }
        installApk(tempFile, isMainApp, tempFile);


		if (0 == AppRepository.getInstance().size()) {
			// load the registry when it is empty
			AppRepository.getInstance().load();
		}

		return createAppInfo(appName,appVersion);
	}

	@Override
	protected final boolean clearAppData(String appNameIn, boolean runDetachedExecution, boolean syncPull) {
		reconnect();
		try {
            // "cloud:" names go to the cloud uninstall path and never reach the shell command.
            if(appNameIn != null && appNameIn.startsWith("cloud:")) {
                return uninstallCloudApp(stripCloudPrefix(appNameIn), false);
            }
            String appName = appNameIn;
            // An id such as "pkg/activity" is cut down to "pkg" before uninstalling.
            if (appName != null && appName.contains("/")) {
                appName = appName.split("/")[0];
            }
			println("Uninstall: "+ appName );
			String preArg = "";
			if(!runDetachedExecution){
				// keep the data and cache directories
				preArg = "-k ";
			}
			// Any exception from the shell call is logged and reported as false rather than
			// thrown.
			println(runShell("pm uninstall "+ preArg + appName, 60000));
			return true;
		}
		catch (Exception e) {
			_log.error("Exception caught", e);
			return false;
		}
	}

	@Override
	public final void launch(String appId, boolean instrument, boolean stopOthers) {
		println("LAUNCH: native launch a: " + appId + ", instu:" + instrument + " stop: " + stopOthers);
		if (instrument) {
			String msg = "Instrumented application is not supported in android watch devices";
			_log.error(msg);
			throw new InternalException(null, msg, InternalException.USER_INPUT_ERROR);
		}
		appId = stripCloudPrefix(appId);
		reconnect();
		// parseActivity fills the packageName and activityName fields that the next call reads.
		parseActivity(appId);
		launchApp(packageName, activityName, stopOthers);
		// Each launch marks the screen injector settings as unconfigured.
		this.screenInjectorSettings.configured = false;
	}
}
