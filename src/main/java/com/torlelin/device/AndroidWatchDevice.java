/*
 * Controls an Android device of the watch category, which launches only non-instrumented apps and
 * rejects or stubs out operations that need instrumentation, JavaScript or a WiFi address. Both
 * constructors mark the device as a watch, but only the DeviceInfoImpl one refreshes its info from
 * the cloud through the agent host and then sets up device control. Launch requests go through
 * registerCommandHandler, which rejects the instrumented flag, resolves the package and activity,
 * starts the app and clears the launching flag. isInstrumentationMode and waitForIdle both report
 * false, so instrumentation is never treated as active here.
 */
package com.torlelin.device;

import com.torlelin.image.agent.InternalException;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.adbUtils.ADBCommand;
import com.torlelin.device.instrumentation.android.KeystoreConfig;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.utils.Waiter;

import java.io.File;
import java.net.InetAddress;

import org.openqa.selenium.WebElement;

public class AndroidWatchDevice extends AndroidDeviceController
{
	public AndroidWatchDevice(AndroidDevice device)
	{
		super(device);
		// The category is written straight onto deviceInfo here; this path does no cloud refresh
		// and no device control setup.
		deviceInfo.setCategory(DeviceCategory.WATCH);
	}

	public AndroidWatchDevice(DeviceInfoImpl deviceInfo)
	{
		super(deviceInfo);
		setCategory(DeviceCategory.WATCH);
		DeviceInfoUpdater.updateFromCloud(deviceInfo.getAgentHost(),
			deviceInfo);
		initDeviceControl();
	}

	@Override
	public void pressBack()
	{
		// Back is carried out as this key event followed by HOME, 200 ms apart.
		adbShellWithDefaultTimeout(ADBCommand.Shell.INPUT_KEYEVENT,
			new String[] { "82" });
		Waiter.sleep(200);
		flickElement("{HOME}", null, -1, false, 0, 0);
	}

	@Override
	public AppInfo getPackageActivityVersion(String packageName,
		boolean instrumented, boolean cleanData, int cleanTimeout,
		String installPath, KeystoreConfig keystore)
	{
		if (instrumented)
		{
			String cause = "Instrumented application is not supported in android watch devices";
			_log.error(cause);
			throw new InternalException(null, cause,
				InternalException.USER_INPUT_ERROR);
		}
		// Instrumented requests were rejected above; cleanup and keystore arguments are replaced
		// with false, 0 and null.
		return super.getPackageActivityVersion(packageName, instrumented, false,
			0, installPath, null);
	}

	@Override
	protected boolean isInstrumentationMode()
	{
		// Fixed at false, which keeps every watch launch on the plain, non-instrumented path.
		return false;
	}

	@Override
	public void registerCommandHandler(String cmd, ArgumentMap map)
	{
		String app = cmd;
		Boolean stop = map.getBoolean("relaunch");
		Boolean instu = map.getBoolean("instrumented");
		println(
			"LAUNCH: native launch a: " + app + ", instu:" + instu + " stop: " + stop);
		// A missing "instrumented" flag is treated as false.
		Boolean instrumented = instu;
		if (Boolean.TRUE.equals(instrumented))
		{
			String cause = "Instrumented application is not supported in android watch devices";
			_log.error(cause);
			throw new InternalException(null, cause,
				InternalException.USER_INPUT_ERROR);
		}
		setPackageAndActivity(stripCloudPrefix(app));
		// stop is unboxed for this call, so the map must hold relaunch.
		launchApplication(packageName, activityName, stop);
		getLaunchState().setLaunching(false);
	}

	@Override
	public String getElementText(WebElement elem, int ms, String js,
		long timeout)
	{
		throw new InternalException(null,
			"Command is not supported for this device",
			InternalException.DEVICE_INTERACTION);
	}

	@Override
	public boolean waitForIdle(long timeout)
	{
		// Always false, because there is no instrumented UI to probe on a watch.
		return false;
	}

	@Override
	public InetAddress getIpAddress()
	{
		throw new InternalException(null,
			"Retrieval of the local WiFi address of an Android-wear device is not supported",
			InternalException.INTERNAL_ERROR);
	}

	@Override
	public void copyFile(File from, File to)
	{

	}
}
