/*
 * Controls an Android device for app automation. It launches packages either plainly or under
 * instrumentation, runs JavaScript either through Chrome or through the instrumented app, manages
 * Chrome tabs, and reads the device IP address. A launch goes from launchApplication through
 * registerCommandHandler. Blacklisted apps go to openUrl. Other apps go to startPackage, which
 * either starts the activity directly or runs runInstrumentation. runInstrumentation builds an
 * instrumentation handler and waits, through waitForIdle, until instrumented views can be found.
 * The inherited packageName, activityName, instrumentation and launch-state fields carry state
 * between these steps. The Chrome operations pick chromeDriver when it is enabled and present, and
 * otherwise use getChromeDriver().
 */
package com.torlelin.device;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.AndroidDeviceUtils;
import com.torlelin.device.android.AndroidProp;
import com.torlelin.device.android.DeviceSdk;
import com.torlelin.device.adb.AdbBridgeManager;
import com.torlelin.device.android.adbUtils.ADBCommand;
import com.torlelin.device.instrumentation.AppVersions;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.android.adb.screen.injector.AndroidInstrumentationHandlerImpl;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.imagestudio.apps.AppDescriptor;
import com.torlelin.imagestudio.apps.AppManager;
import com.torlelin.imagestudio.apps.BlacklistChecker;
import com.torlelin.imagestudio.apps.AppLaunchType;
import com.torlelin.imagestudio.apps.AppUsageTracker;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.javascript.HeadlessJavaScriptEngine;
import com.torlelin.licenseutil.LicenseManager4;
import com.torlelin.utils.MessageBundle;
import com.torlelin.utils.NumberUtils;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.boon.Lists;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;

public class AndroidAppDevice extends AndroidDeviceController implements SecurityModeController
{
	/**
	 * -1 means no override is set, so getPort falls back to the CHROME_LOAD_TIMEOUT device
	 * setting.
	 */
	private int chromeLoadTimeoutOverride = -1;

	@Override
	public boolean isLocal() {
		return super.isLocal();
	}

	public AndroidAppDevice(AndroidDevice device)
	{
		super(device);
			setCategory(DeviceUtils.getAndroidDeviceCategory(device));
	}

	public AndroidAppDevice(DeviceInfoImpl deviceInfo)
	{
		super(deviceInfo);
		initNativeConnection(deviceInfo);
		// A version of exactly 0 is treated as unknown and replaced by the version read from the
		// device.
		if (NumberUtils.isEqual(deviceInfo.getVersionNumber(), 0.0))
			deviceInfo.setVersionNumber(getAndroidVersion());
	}

	protected void initNativeConnection(DeviceInfoImpl deviceInfo)
	{
		// Runs only when AppConfig.isEnabled. A device found on the local bridge by its serial is
		// reached through the loopback address, and only then is device control initialized. Any
		// other device uses the agent host.
		if (AppConfig.isEnabled)
		{
			AndroidDevice device = AdbBridgeManager.getInstance()
				.getLocalBridge()
				.getDeviceBySerial(deviceInfo.getSerialNumber());
			final String host = device == null ? deviceInfo.getAgentHost()
				: "127.0.0.1";
			DeviceInfoUpdater.updateFromCloud(host, deviceInfo);
			if (device != null)
				initDeviceControl();
		}
	}

	@Override
	public void launchApplication(String app, ArgumentMap params)
	{
		registerCommandHandler(app, params);
	}

	@Override
	public void registerCommandHandler(String cmd, ArgumentMap map)
	{
		String app = cmd;
		Boolean stop = map.getBoolean("relaunch");
		Boolean instu = map.getBoolean("instrumented");
		println(
			"LAUNCH: native launch a: " + app + ", instu:" + instu + " stop: " + stop);
		AppDescriptor appDesc = AppManager.getInstance().getApplication(app);
		boolean boolAppIsRunning = false;
		if (appDesc != null)
			boolAppIsRunning = appDesc.isRunning();
		// Instrumentation is used only when it was requested and the app is not already running.
		// An app unknown to AppManager counts as not running. For example, instrumented true with
		// a running app gives a plain launch.
		Boolean instrumented = instu && !boolAppIsRunning;
		// Blacklisted apps use openUrl and bypass startPackage and its IOException wrapping.
		if (BlacklistChecker.isBlacklisted(app))
		{
			openUrl(app, stop, instrumented);
			return;
		}
		try
		{
			// Any IOException from the launch is rethrown as an InternalException with
			// OPERATION_FAILURE.
			startPackage(app, instrumented, stop);
		}
		catch (IOException e)
		{
			throw new InternalException(new Throwable(e),
				"Failed to launch activity " + cmd, "OPERATION_FAILURE");
		}
	}

	private void startPackage(String cmd, boolean instrumented, boolean stop) throws IOException
	{
		// Sets packageName and activityName, which every later launch step reads.
		setPackageAndActivity(stripCloudPrefix(cmd));
		if (!instrumented)
		{
			launchApplication(packageName, activityName, stop);
			// The plain path clears the launching flag here. The instrumented path clears it in
			// runInstrumentation.
			getLaunchState().setLaunching(false);
		}
		else
		{
			runInstrumentation(stop);
		}
	}

	/**
	 * Tries to attach to an already running instrumented process first. If that fails, it closes
	 * the package when stop is set and then makes up to two attempts. Each attempt resets
	 * instrumentation and builds a fresh handler on a free port. After a failed first attempt it
	 * retries. After a failed second attempt it throws, with a restricted-app message for remote
	 * devices. Usage is tracked only after a successful attempt, not after an early attach.
	 */
	private void runInstrumentation(boolean stop)
	{
		if (tryAttachRunningNative(stop))
			return;
		if (stop)
		{
			println("LAUNCH: Stop package: " + packageName);
			applicationClose(packageName);
		}
		String sessionId = LicenseManager4.getInstance().getVersion();
		Boolean securityLevel = ImageStudioConfiguration.getInstance2()
			.getBoolean(ProjectProperty.INSTRUMENTATION_SECURITYMODE);
		for (int i = 0; i < 2; i++)
		{
			resetInstrumentation();
			try
			{
				println("LAUNCH: run instrumentation #" + i);
				packageName = stripCloudPrefix(packageName);
				instrumentation = new AndroidInstrumentationHandlerImpl(
					getShellRunner(), getAdbForwarder(), packageName, activityName,
					deviceInfo, AndroidDeviceUtils.waitForFreePort(getShellRunner(), false), sessionId, securityLevel,
					getDeviceControl());
				// For remote agents that report a version below 11.5, the app is launched
				// explicitly after the handler is initialized. Local devices and newer agents skip
				// this step.
				instrumentation.init();
				if ((deviceInfo.isRemote()))
					if (RemoteAgentManager.getAgentVersionNumber(getRemoteAgentClient(getDeviceInfo())) < 11.5)
					{
						launchApplication(packageName, activityName, false);
					}
				waitForFastLaunch();
				waitForInstrumentedNative();
			}
			catch (Exception e)
			{
				println("LAUNCH: fail on iteration: " + i);
				getLaunchState().setLaunching(false);
				if (i == 1)
				{
					if ((deviceInfo.isRemote()) && (getInjectorLazily(
						true).getAutomator().isAppRestricted(packageName)))
					{
						_log.warn("Failed to launch " + packageName + ". "
							+ MessageBundle.getString(
								"appManager.ErrorDialog.message8"));
						throw new RuntimeException(MessageBundle
							.getString("appManager.ErrorDialog.message8"));
					}
					throw e;
				}
				continue;
			}
			finally
			{
				// Clears the launching flag after every attempt, whether it succeeded or failed.
				getLaunchState().setLaunching(false);
			}
			// Reached only when the attempt threw nothing, which ends the retry loop.
			break;
		}
		AppUsageTracker.track(packageName, getPlatformName(), AppLaunchType.INSTRUMENTED, 2);
	}

	private void waitForInstrumentedNative()
	{
		long time = System.currentTimeMillis();
		// Timeout example: the base is 10000 ms, doubled to 20000 on a remote device, plus 10000
		// unless fast.launch is exactly "false", so 30000. A missing property also adds the extra
		// time.
		long timeToWait = 10000;
		if ((getDeviceInfo().isRemote()))
			timeToWait *= 2;
		if (!("false".equals(getDeviceProperty("fast.launch"))))
			timeToWait += 10000;
		// After a first timeout, the activity is restarted only if another package is in the
		// foreground. A second wait with the same timeout must then succeed, or the launch fails.
		if (!(waitForIdle(timeToWait)))
		{
			_log.debug("waitForInstrumentedNative time is "
				+ (System.currentTimeMillis() - time));
			if ((packageName != null) && (!(packageName
				.equals(getCurrentPackageActivity().getPackageName()))))
			{
				_log.warn(packageName + " is not in the foreground. Relaunching.. ");
				AndroidDeviceUtils.startActivity(getShellRunner(), packageName,
					activityName);
			}
			if (!(waitForIdle(timeToWait)))
				throw new RuntimeException(
					"Failed to identify instrumented UI elements after launch.");
		}
		checkInstrumentationVersion();
		_log.info("Native wait time: " + (System.currentTimeMillis() - time));
		println("LAUNCH: Native check OK");
	}

	private void checkInstrumentationVersion()
	{
		double instrumentationVersion = instrumentation
			.getInstrumentationVersion();
		// A version of 0 only logs a warning and does not stop the launch.
		if (instrumentationVersion == 0)
			_log.warn(MessageBundle.getString("application.Launch.Instrumentation.Version"));
	}

	@Override
	public void copyFile(File from, File to)
	{
		try
		{
			// Registers the app under the destination file's name. If that fails, it throws before
			// the app is selected or its version is stored.
			AppManager.getInstance().addApplication(from, to.getName());
		}
		catch (IOException e)
		{
			throw new InternalException(e, "Could not add application " + from, "OPERATION_FAILURE");
		}
		AppManager.getInstance().selectApplication(to.getName());
		AppVersions.storeVersionName(AppManager.getInstance().getSelectedApplication());
	}

	@Override
	protected boolean isInstrumentationMode()
	{
		return (instrumentation != null) && (instrumentation.isInstrumentationMode());
	}

	private boolean tryAttachRunningNative(boolean stop)
	{
		try
		{
			DeviceSdk sdk = DeviceSdk.forSerial(deviceInfo.getSerialNumber(),
				DeviceSdk.getSdkVersion(getDeviceControl()));

			// Attaches only when the process is running, instrumentation mode is active and no
			// relaunch was requested. The check then waits with a zero timeout. Any exception is
			// logged and returns false, so the caller builds fresh instrumentation instead.
			if (AndroidDeviceUtils.isProcessRunning(getShellRunner(), packageName,
				sdk) && isInstrumentationMode() && !stop)
			{
				launchApplication(packageName, activityName, false);

				if (!(waitForIdle(0)))
				{
					println("LAUNCH: Native is not running");

					return false;
				}
				else
				{
					println("LAUNCH: Native is running OK");
					getLaunchState().setLaunching(false);

					return true;
				}
			}
		}
		catch (Exception e)
		{
			_log.error("Exception caught", e);

			return false;
		}

		return false;
	}

	@Override
	public String getElementText(WebElement elem, int ms, String js, long timeout)
	{
		js = prepareJavascript(js);
		Exception excep;
		// A script that fails the syntax check is rejected as USER_INPUT_ERROR before anything
		// runs on the device.
		if ((excep = HeadlessJavaScriptEngine.INSTANCE.getSyntexException(js)) != null)
			throw new InternalException(excep, excep.getMessage(),
				"USER_INPUT_ERROR");
		if (isChromeInForeground())
		{
			if ((isChromeDriverEnabled()) && (chromeDriver != null))
			{
				return chromeDriver.executeScript(js, timeout);
			}
			// This fallback uses a fixed 100000 timeout rather than the timeout argument.
			return  getChromeDriver().executeJavaScript(js, 100000);
		}
		try
		{

			// Without Chrome in the foreground, the script runs inside the instrumented app as a
			// javascript.run: attribute request on the element.
			String str = getElementAttribute("javascript.run:", js, elem);
			_log.debug("Javascript result:" + StringUtils.abbreviate(str, 128));
			_log.trace("Javascript result:" + str);

			return str;
		}
		catch (WebDriverException e)
		{
			// A failure whose message starts with the view-thread text returns an empty string.
			// Every other WebDriverException is rethrown.
			if ((e.getMessage() != null) && (e.getMessage().startsWith(
				"Only the original thread that created a view hierarchy can touch its views.")))
				return "";
			throw e;
		}

	}

	private String prepareJavascript(String js)
	{
		int jsNapTime = ImageStudioConfiguration.getInstance2()
			.getInt(ProjectProperty.JS_NAP_TIME);
		// On versions below 5, scripts not already wrapped as javascript:(function(){ (spaces
		// ignored) are padded with a busy-wait when the nap time is positive. This makes the
		// script last at least that long: with 500 ms and a run of 120 ms, it sleeps 380. The
		// busy-wait loop is capped at 1e7 iterations.
		if ((deviceInfo.getVersionNumber() < 5)
			&& (!js.replaceAll(" ", "").startsWith("javascript:(function(){")))
		{
			if (jsNapTime > 0)
			{
				js = "function sleep(milliseconds) {\nvar start = new Date().getTime();\nfor (var i = 0; i < 1e7; i++) {\n  if ((new Date().getTime() - start) > milliseconds){\n    break;\n  }\n}\n}\nvar startTime = new Date().getTime();"
					+ js;
				js += "\nvar endTime = new Date().getTime();\nif(startTime+"
					+ jsNapTime + " >= endTime){sleep(" + jsNapTime
					+ "-(endTime-startTime));} ";
			}
		}
		// Every script, padded or not, is then given a timestamp and compressed.
		js = HybridWebElement.initAndCompressWithJsonResult(
			HybridWebElement.addTimeStamp(js), isChromeInForeground(),
			deviceInfo.getVersionNumber());
		return js;
	}

	@Override
	public boolean waitForIdle(long timeout)
	{
		if (!isInstrumentationMode())
		{
			_log.warn("instrumentation == null");
			return false;
		}
		// Error logging is switched off during the probe and restored in finally. The result is
		// true only if a view of class android.view.View is found. Exceptions are logged and give
		// false.
		logErrors = false;
		boolean success = false;
		try
		{
			if (findWebElement("class", "android.view.View", 0, timeout, null, false, null) != null)
				success = true;
		}
		catch (Exception e)
		{
			_log.warn("Failed to identify instrumented UI elements", e);
		}
		finally
		{
			logErrors = true;
		}
		return success;
	}

	@Override
	public boolean setFlagPair(boolean reboot, boolean hard)
	{
		// Foreground state is read before Chrome's data is cleared. Chrome is reopened only if it
		// was in the foreground before. Both arguments are ignored, and the result is always true.
		boolean instrumented = isChromeInForeground();
		applicationClearData(chromePackage);
		if (instrumented)
		{
			openUrl("chrome:", true, true);
		}
		return true;
	}

	@Override
	public int getPort()
	{
		// Returns the value stored by setVolume, or the CHROME_LOAD_TIMEOUT setting when no value
		// has been stored.
		return chromeLoadTimeoutOverride != -1 ? chromeLoadTimeoutOverride
			: getNoDumpValue();
	}

	@Override
	public void setVolume(int value)
	{
		this.chromeLoadTimeoutOverride = value;
	}

	@Override
	public int getNoDumpValue()
	{
		return DeviceSetting.CHROME_LOAD_TIMEOUT.readAsIntProperty(deviceInfo);
	}

	@Override
	public String getCurrentBrowserTabId()
	{
		String data = null;
		if (isChromeInForeground())
		{
			if ((isChromeDriverEnabled()) && (chromeDriver != null))
			{
				data = chromeDriver.getActiveTabId();
			}
			else
			{
				data = getChromeDriver().getActiveTabId();

			}
		}
		else
		{
			// Tab operations require Chrome in the foreground. Otherwise they fail as
			// USER_INPUT_ERROR.
			throw new InternalException(null,
				"Operation only supported when Chrome is in the foreground.",
				"USER_INPUT_ERROR");
		}
		// A null or empty tab id fails as OPERATION_FAILURE.
		if (Strings.isNullOrEmpty(data))
		{
			throw new InternalException(null,
				"Failed to get current window handle.",
				"OPERATION_FAILURE");
		}
		return data;
	}

	@Override
	public List<String> getBrowserTabs()
	{

		List<String> data = null;

		if (isChromeInForeground())
		{
			if ((isChromeDriverEnabled()) && (chromeDriver != null))
			{
				data = chromeDriver.getTabIdList();
			}
			else
			{
				data = getChromeDriver().getTabIdList();
			}
		}
		else
		{
			throw new InternalException(null,
				"Operation only supported when Chrome is in the foreground.",
				"USER_INPUT_ERROR");
		}
		// A null or empty tab list fails as OPERATION_FAILURE.
		if (Lists.isEmpty(data))
		{
			throw new InternalException(null,
				"Failed to get window handles, or no window is open.",
				"OPERATION_FAILURE");
		}
		return data;
	}

	@Override
	public boolean selectBrowserTab(String url)
	{
		boolean success = false;
		if (isChromeInForeground())
		{
			if ((isChromeDriverEnabled()) && (chromeDriver != null))
			{
				success = chromeDriver.switchToTab(url);
			}
			else
			{
				success = getChromeDriver().switchToTab(url);
			}

		}
		else
		{
			throw new InternalException(null,
				"Operation only supported when Chrome is in the foreground.",
				"USER_INPUT_ERROR");
		}
		// The method either returns true or throws. It never returns false.
		if (!success)
			throw new InternalException(null,
				"Failed to switch to tab.",
				"OPERATION_FAILURE");
		return true;
	}

	@Override
	public InetAddress getIpAddress()
	{
		try
		{
			// Reads the wlan0 address from ip output and falls back to the IP_ADDRESS device
			// property. It returns null when both are empty or when any exception occurs.
			String addr = parseIpAddress(adbShellWithDefaultTimeout(
				ADBCommand.Shell.IP_ADDR, "show", "dev", "wlan0"));
			if ((addr == null) || (addr.trim().isEmpty()))
			{
				addr = getDeviceControl()
					.getProperty(AndroidProp.IP_ADDRESS.get());
				if ((addr == null) || (addr.trim().isEmpty()))
				{
					_log.error("Failed to retrieve IP address of the deviceID="
						+ getDeviceInfo().getSerialNumber());
					return null;
				}
			}
			return InetAddress.getByName(addr.trim());
		}
		catch (Exception e)
		{
			_log.error(
				"Exception caught when tried to retrieve IP address of the deviceID="
					+ getDeviceInfo().getSerialNumber(),
				e);
		}
		return null;
	}

	private String parseIpAddress(String data)
	{
		String what = "inet ";
		if ((data == null) || (data.trim().isEmpty()))
		{
			return "";
		}
		int indexOfWordFrom = data.indexOf("inet ");
		if (indexOfWordFrom < 0)
		{
			return "";
		}
		int startIndx = indexOfWordFrom + what.length();
		int endIndx = data.indexOf("/", startIndx);
		if (endIndx < 0)
		{
			return "";
		}
		if (startIndx >= endIndx)
		{
			return "";
		}
		return data.substring(startIndx, endIndx).trim();
	}

	@Override
	public void setSecurityMode(String mode)
	{
		try
		{
			// Both an uninitialized instrumentation and a failure in the handler are rethrown as
			// INTERNAL_ERROR.
			if (!isInstrumentationMode())
				throw new RuntimeException("Instrumentation is not initialized.");
			instrumentation.setSecurityMode(mode);
		}
		catch (Exception e)
		{
			throw new InternalException(e,
				"Unable to set application security mode",
				"INTERNAL_ERROR");
		}
	}

    public void setGrantPermissions(boolean  param) {
	    // Applies only on Android 6 and above. On 5.1, for example, a warning is logged and the
	    // flag is left unchanged.
	    if (deviceInfo.getVersionNumber() >= 6) {
            grantPermissions.set(param);
        } else{
            _log.warn("grantPermissions is not supported on this version");
        }
    }
}
