/*
 * Starts, installs and resets apps on an Android device, optionally through an instrumentation
 * server that runs inside a companion test package. setMonitoring parses the launch argument into
 * packageName and activityName. It then starts the app plainly, reuses an instrumentation that is
 * already running, or starts the server on a forwarded port and waits for the UI. installApp finds
 * the apk on disk or in AppRepository and may instrument it. It clears the old install, puts in a
 * skeleton apk first and then the app. toggle clears browser data, either by tapping through the
 * browser's settings screens when hybridWebMode is set or by sending a single command.
 */
package com.torlelin.device;

import com.android.ddmlib.IDevice;
import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.device.instrumentation.android.AndroidInstrumentation;
import com.torlelin.device.instrumentation.android.ApkBuildTools;
import com.torlelin.image.SearchRegion;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.tree.UiNode;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.imagestudio.apps.AppData;
import com.torlelin.imagestudio.apps.AppRepository;

import java.io.File;

/**
 * Android device whose launch, install and data-clearing steps go through instrumentation and
 * shell commands, on top of the shared logic in AbstractAndroidDevice.
 */
public final class NativeDevice extends AbstractAndroidDevice
{
    /**
     * Wraps a device connected through ddmlib.
     */
    public NativeDevice(IDevice device)
    {
        super(device);
    }

    /**
     * Builds the device from stored info and takes its device type from that info.
     */
    public NativeDevice(DeviceInfoImpl deviceInfo)
    {
        super(deviceInfo);
        setDeviceType(deviceInfo.deviceType);
        deviceInfo.deviceType = deviceInfo.deviceType;
    }

    /**
     * The device type comes from the category name that the cloud server reports, looked up with
     * DeviceCategory.fromName.
     */
    public NativeDevice(CloudServerDeviceInfo cloudServerInfo)
    {
        super(cloudServerInfo);
        setDeviceType(DeviceCategory.fromName(cloudServerInfo.getDeviceCategory()));
    }

    /**
     * arg names the app, with any cloud prefix stripped and an optional ";lang=" suffix. With
     * instu false the app is launched directly. Otherwise the code tries to reuse a running
     * instrumentation, then makes up to two attempts to start a new one.
     */
    @Override
    public final void setMonitoring(String arg, boolean instu, boolean stop)
    {
        println("LAUNCH: native launch a: " + arg + ", instu:" + instu + " stop: " + stop);
        String appName = stripCloudPrefix(arg);
        reconnect();
        hybridWebMode = false;
        String lang = null;
        // Example: "com.a/.Main;lang=fr" gives appName "com.a/.Main" and lang "fr"; lang is later
        // passed to the instrumentation.
        if (appName != null && appName.contains(";lang="))
        {
            String[] split = appName.split(";lang=");
            appName = split[0];
            lang = split[1];
        }
        // The packageName and activityName read below come from this parse.
        parseActivity(appName);
        if (!instu)
        {
            // Each successful return resets screenInjectorSettings.configured to false, and so
            // does each failed attempt in the loop.
            launchApp(packageName, activityName, stop);
            screenInjectorSettings.configured = false;
            return;
        }
        // When stop is set the package is closed first, and the reuse path below is skipped
        // because it requires !stop.
        if (stop)
        {
            println("LAUNCH: Stop package: " + packageName);
            applicationClose(packageName);
        }
        try
        {
            // Reuse path: if "dumpsys activity" mentions the package and a deviceControl exists,
            // relaunch and check with waitForBoot(0). Any failure here falls through to a full
            // start.
            String output = runShellArgs("shell", "dumpsys", "activity");
            if ((output != null) && output.contains(packageName) && (deviceControl != null) && !stop)
            {
                launchApp(packageName, activityName, false);
                if (waitForBoot(0L))
                {
                    println("LAUNCH: Native is running OK");
                    screenInjectorSettings.configured = false;
                    return;
                }
                else
                {
                    println("LAUNCH: Native is not running");
                }
            }
        }
        catch (Exception e)
        {
            _log.error("Exception caught", e);
        }
        // Only failures thrown inside the try block below are retried. Exceptions thrown before
        // it, such as the instrumentation failures, leave the method right away.
        for (int tryCount = 0; tryCount < 2; ++tryCount)
        {
            println("LAUNCH: Iteration: " + tryCount);
            println("LAUNCH: terminate driver if not null");
            // The previous control is closed before a new server is started on a new port.
            if (deviceControl != null)
            {
                deviceControl.close();
            }
            println("LAUNCH: Kill packages, check if instrumentation is running");
            String output = "";

            // The device's netstat output is used to reject local ports that already appear on the
            // device.
            try
            {
                output = runShellArgs("netstat");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Free local ports are picked until one does not appear in the netstat text. The test
            // is a plain substring check, so 5037 is also rejected if "15037" is listed. If
            // findFreePort throws, forwardPort keeps its old value and the loop tries again.
            forwardPort = -1;
            do
            {
                try
                {
                    forwardPort = findFreePort();
                }
                catch (Exception e1)
                {
                }
            }
            while ((output != null) && output.contains(String.valueOf(forwardPort)));
            // Keeps at least 8 s after lastInstallTime. If the install was 3000 ms ago this sleeps
            // 5000 ms; after 8 s or more it does not sleep.
            long toSleep = 8000L - (System.currentTimeMillis() - lastInstallTime);
            if (toSleep > 0)
            {
                ImageStudioHelpers.sleep(toSleep);
            }

            println("LAUNCH: run instrument");

            // With port 40123 and no lang this gives "am instrument -e port 40123 -e timeout
            // <rotation> '<test package>/com.torlelin.android.ServerInstrumentation'".
            String instCmd = "am instrument -e port " + forwardPort + " -e timeout " + getDisplayRotation() + ((lang != null) ? (" -e lang " + shellQuote(lang)) : "") + ' '
                    + shellQuote(ApkBuildTools.getTestPackageName(packageName) + "/com.torlelin.android.ServerInstrumentation");

            String runResultStr;
            // "INSTRUMENTATION_FAILED:" is fatal at once. Any other "FAILED" output gets one rerun
            // after 5 s, and a second failure throws.
            if ((runResultStr = screenInjector.executeCommand(instCmd, 30000)) != null && runResultStr.contains("INSTRUMENTATION_FAILED:"))
            {
                _log.error("Run fail: " + runResultStr);
                throw new InternalException(null, "Instrumentation has failed.Please check that the application is installed on the device.", InternalException.OPERATION_FAILURE);
            }
            println("LAUNCH: " + runResultStr);
            if (runResultStr != null && runResultStr.contains("FAILED"))
            {
                ImageStudioHelpers.sleep(5000L);
                runResultStr = screenInjector.executeCommand(instCmd, 30000);
                println("LAUNCH: " + runResultStr);
                if (runResultStr != null && runResultStr.contains("FAILED"))
                {
                    throw new RuntimeException("Instrumentation has failed.");
                }
            }
            println("LAUNCH: Waiting for the instrumentation to load.");
            long now = System.currentTimeMillis();
            try
            {
                output = runShellArgs("netstat");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Polls netstat every 500 ms until the port shows up: at most 8 polls locally or 12 on
            // a remote device, roughly 4 s or 6 s. The code goes on even if the port never
            // appears.
            final int maxAttempts = getDeviceInfo().isRemote() ? 12 : 8;
            for (int i = 0; (i < maxAttempts) && ((output == null) || !output.contains(String.valueOf(forwardPort))); i++)
            {
                ImageStudioHelpers.sleep(500L);
                try
                {
                    output = runShellArgs("netstat");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            println("LAUNCH: Waiting for the instrumented application to launch. " + (System.currentTimeMillis() - now));
            try
            {
                try
                {
                    // A failure to create the forward is rethrown as a RuntimeException, so the
                    // catch at the end of this attempt handles it and the attempt is retried.
                    nativeSocketAddress = createForwardAddress(-1, forwardPort, "native");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }

                _log.info("LAUNCH: will use native port: " + nativeSocketAddress);
                // Unless the "fast.launch" setting is exactly "true", the code waits 1 s before
                // initDeviceControl and 2 s after the launch.
                if (!"true".equals(getSetting("fast.launch")))
                {
                    ImageStudioHelpers.sleep(1000L);
                }
                initDeviceControl();
                try
                {
                    String launchStandardApp;
                    println("LAUNCH: Try standard launch");
                    // "unable to resolve Intent" raises an InternalException. The catch below logs
                    // it, and the code still goes on to waitForBoot.
                    if ((launchStandardApp = launchApp(packageName, activityName, false)) != null && launchStandardApp.contains("unable to resolve Intent"))
                    {
                        throw new InternalException(null, "Instrumentation has failed.Please check that the application is installed on the device.", InternalException.OPERATION_FAILURE);
                    }
                    println("LAUNCH: Launch output: " + launchStandardApp);
                }
                catch (Exception e1)
                {
                    _log.error("Exception caught", e1);
                }

                if (!"true".equals(getSetting("fast.launch")))
                {
                    ImageStudioHelpers.sleep(2000L);
                }

                long nativeStartTime = System.currentTimeMillis();
                long findImageTime = 10000L;
                // The UI check waits 10 s locally or 20 s on a remote device; if nothing is found,
                // the attempt fails and is retried.
                if (getDeviceInfo().isRemote())
                {
                    findImageTime = 20000L;
                }
                if (!waitForBoot(findImageTime))
                {
                    _log.debug("waitForInstrumentedNative time is " + (System.currentTimeMillis() - nativeStartTime));
                    throw new RuntimeException("Failed to identify UI elements after launch");
                }
                else
                {
                    _log.info("Native wait time: " + (System.currentTimeMillis() - nativeStartTime));
                    println("LAUNCH: Native check OK");
                    screenInjectorSettings.configured = false;
                    return;
                }
            }
            catch (RuntimeException e)
            {
                println("LAUNCH: fail on iteration: " + tryCount);
                _log.error("Exception caught", e);
                this.screenInjectorSettings.configured = false;
                // The first failed attempt is logged and retried; the second is rethrown.
                if (tryCount == 1)
                {
                    throw e;
                }
            }
        }
    }

    /**
     * A "cloud:" name uninstalls the cloud app. Any other name is cut at "/", so "com.a/.Main"
     * becomes "com.a". Returns false if a shell call throws. The finally block runs
     * disposeDeviceControl on every path when dispose is set, including the cloud return.
     */
    @Override
    protected final boolean clearAppData(String packgeOrBundleName, boolean keepCache, boolean dispose)
    {
        reconnect();
        try
        {
            if ((packgeOrBundleName != null) && packgeOrBundleName.startsWith("cloud:"))
            {
                String bundleId = stripCloudPrefix(packgeOrBundleName);
                uninstallCloudApp(bundleId, false);
                return true;
            }
            String packageName = packgeOrBundleName;
            if ((packageName != null) && packageName.contains("/"))
            {
                packageName = packageName.split("/")[0];
            }
            println("Uninstall: " + packageName);
            final String arg;
            // The uninstall option is "-k " when keepCache is false and empty when it is true.
            if (!keepCache)
            {
                arg = "-k ";
            }
            else
            {
                arg = "";
            }
            // also uninstall the test package
            println(runShell("pm uninstall " + shellQuote(ApkBuildTools.getTestPackageName(packageName)), 60000));
            println(runShell("pm uninstall " + arg + shellQuote(packageName), 60000));
        }
        catch (Exception e)
        {
            _log.error("Exception caught", e);
            return false;
        }
        finally
        {
            if (dispose)
            {
                disposeDeviceControl();
            }
        }
        return true;
    }

    /**
     * Returns app info for the package that was installed. Throws if the file cannot be resolved
     * or if the skeleton install reports output.
     */
    @Override
    public final AppInfo installApp(String file, boolean instrument, boolean keepCache)
    {
        reconnect();
        String appPackage = null;
        String appVersion = null;
        String skeletonFile = null;
        file = downloadIfUrl(file);
        File appFile = new File(file);
        // A path that does not exist is treated as a repository key. The repository is loaded once
        // if it is empty, cloud apps are handed off, and version-2 apps are never instrumented.
        if (!appFile.exists())
        {
            if (AppRepository.getInstance().size() == 0)
            {
                AppRepository.getInstance().load();
            }
            AppData app = AppRepository.getInstance().getApp(file);
            if (app != null)
            {
                if (app.cloudApp)
                {
                    return installCloudApp(app, instrument, keepCache);
                }
                appFile = app.getFile();
                file = appFile.getAbsolutePath();
                // The skeleton sits next to the apk with an "a." prefix: /apps/shop.apk gives
                // /apps/a.shop.apk.
                skeletonFile = new File(appFile.getParentFile(), "a." + appFile.getName()).getAbsolutePath();
                appPackage = app.getPackageName();
                if (app.getVersion() == 2)
                {
                    instrument = false;
                }
                appVersion = app.getAppVersion();
            }
        }
        else
        {
            skeletonFile = new File(appFile.getParentFile(), "a." + appFile.getName()).getAbsolutePath();
        }
        // This checks again after the repository lookup; a name that matched nothing ends here as
        // "File not found".
        appFile = new File(file);
        if (!appFile.exists())
        {
            throw new RuntimeException("File not found: " + file);
        }
        String installFile = file;
        AndroidInstrumentation instruImpl = null;
        if (instrument)
        {
            try
            {
                // process runs twice, first with true and then with false. The signed apk is
                // registered after the first pass, and the second pass supplies the file to
                // install, the package and the skeleton.
                instruImpl = new AndroidInstrumentation(file);
                instruImpl.process(null, true, null);
                if (instruImpl.signedApk != null)
                {
                    AppRepository.registerInstrumentedApk(appFile, instruImpl.signedApk.getName());
                }
                instruImpl.process(null, false, null);
                installFile = instruImpl.signedApk.getAbsolutePath();
                appPackage = instruImpl.packageName;
                skeletonFile = instruImpl.prefixedApk.getAbsolutePath();
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
        if (appPackage == null)
        {
            try
            {
                // If the package is still unknown it is read from the apk; a failed read leaves it
                // null, and then the clearing step is skipped.
                appPackage = ApkBuildTools.readApkInfo(new File(file)).packageName;
            }
            catch (Exception e)
            {
            }
        }
        if (appPackage != null)
        {
            // The device control is disposed only when no package is selected or the selected
            // package is the one being replaced, so another app's connection stays open.
            boolean dispose = ((packageName == null) ? true : packageName.equals(appPackage));
            clearAppData(appPackage, !keepCache, dispose);
        }

        if ((skeletonFile != null) && new File(skeletonFile).exists())
        {
            _log.info("Installing skeleton: " + skeletonFile);
            String installOutput;
            // installApk returns null on success; any other text is the failure cause.
            if ((installOutput = installApk(skeletonFile, keepCache)) != null)
            {
                throw new InternalException(null, "Failed to install the instrumented application: " + skeletonFile + ", cause: " + installOutput, InternalException.OPERATION_FAILURE);
            }
        }
        else
        {
            _log.warn("Skeleton doesn't exist: " + skeletonFile);
        }

        installApplication(file, keepCache, installFile);
        if (instrument && (instruImpl != null))
        {
            appPackage = instruImpl.packageName;
            activityName = instruImpl.mainActivity;
        }

        return createAppInfo(appPackage, appVersion);
    }

    /**
     * In hybrid mode this taps through Settings, Privacy and "clear browsing data". Each step gets
     * up to 7 tries and drags between LinearLayout nodes to scroll. The method returns true if the
     * sequence finishes and false on any exception. Otherwise it sends "clear.cookies:" if either
     * flag is set, and always returns true.
     */
    @Override
    public final boolean toggle(boolean hybridClearCache, boolean cacheClean)
    {
        boolean result = false;
        if (hybridWebMode)
        {
            try
            {
                sendText("{F2}", null, -1, false, 0, 0);

                // This loop stops only once Settings was tapped and a "Navigate up" element is
                // present; otherwise it drags twice from the third to the second layout.
                for (int retries = 0; retries < 7; retries++)
                {
                    result = tapElementWithin("//*[cmd:matches(@text,'(?i)Settings')]", 3000L);
                    if (result)
                    {
                        SearchRegion objPositionByXPath = Controller.getObjPositionByXPath(0, null, false, null, "//*[@contentDescription='Navigate up']", getFrame2(false));
                        if (objPositionByXPath != null)
                        {
                            break;
                        }
                    }
                    UiNode root = getFrame2(false);
                    int drag = 0;
                    SearchRegion find = Controller.getObjPositionByXPath(0, null, false, null, "//*[@class='android.widget.LinearLayout'][2]", root);
                    SearchRegion find2 = Controller.getObjPositionByXPath(0, null, false, null, "//*[@class='android.widget.LinearLayout'][3]", root);
                    if (find == null || find2 == null)
                    {
                        continue;
                    }
                    drag(drag, find2.data.point.x, find2.data.point.y, find.data.point.x, find.data.point.y, 1000L);
                    drag(drag, find2.data.point.x, find2.data.point.y, find.data.point.x, find.data.point.y, 1000L);
                }

                ImageStudioHelpers.sleep(1000L);
                for (int retries = 0; retries < 7; retries++)
                {
                    result = tapElementWithin("//*[cmd:matches(@text,'(?i)Privacy')]", 3000L);
                    if (result)
                    {
                        break;
                    }
                    UiNode root = getFrame2(false);
                    SearchRegion find = Controller.getObjPositionByXPath(0, null, false, null, "//*[@class='android.widget.LinearLayout'][2]", root);
                    SearchRegion find2 = Controller.getObjPositionByXPath(0, null, false, null, "//*[@class='android.widget.LinearLayout'][4]", root);
                    // When either layout is missing, "Advanced" is tapped in case it hides the
                    // Privacy entry, and the loop tries again.
                    if (find == null || find2 == null)
                    {
                        tapElementWithin("//*[cmd:matches(@text,'(?i)Advanced')]", 3000L);
                        continue;
                    }
                    drag(0, find2.data.point.x, find2.data.point.y, find.data.point.x, find.data.point.y, 1000L);
                }
                ImageStudioHelpers.sleep(1000L);

                for (int retries = 0; retries < 7; retries++)
                {
                    result = tapElementWithin("//*[cmd:matches(@text,'(?i)clear browsing data')]", 3000L);
                    if (result)
                    {
                        break;
                    }
                    UiNode root = getFrame2(false);
                    int drag = 0;
                    // These layouts are not null-checked. If one is missing, the exception ends in
                    // the outer catch and the method returns false.
                    SearchRegion find = Controller.getObjPositionByXPath(0, null, false, null, "//*[@class='android.widget.LinearLayout'][2]", root);
                    SearchRegion find2 = Controller.getObjPositionByXPath(0, null, false, null, "//*[@class='android.widget.LinearLayout'][3]", root);
                    drag(drag, find2.data.point.x, find2.data.point.y, find.data.point.x, find.data.point.y, 1000L);
                }

                ImageStudioHelpers.sleep(1000L);

                // Each checkbox is set to match its flag before Clear is tapped.
                setCheckbox(hybridClearCache, "//*[cmd:matches(@text,'(?i)Clear cookies, site data')]");
                setCheckbox(cacheClean, "//*[cmd:matches(@text,'(?i)Clear the cache')]");
                tapElementWithin("//*[cmd:matches(@text,'(?i)Clear')]", 3000L);

                // wait for progress bar to disappear
                final int timeout = 10000;
                // Polls every 500 ms for up to 10 s; on timeout the code only logs a warning and
                // goes on.
                long start = System.currentTimeMillis();
                while (true)
                {
                    if (System.currentTimeMillis() - start >= timeout)
                    {
                        _log.warn("chromeWaitForClearData timeout");
                        break;
                    }
                    if (Controller.getObjPositionByXPath(0, null, false, null, "//*[@class='android.widget.ProgressBar']", getFrame2(false)) == null)
                    {
                        break;
                    }
                    ImageStudioHelpers.sleep(500L);
                }
                ImageStudioHelpers.sleep(1000L);
                // ESC is sent twice, 1 s apart, after the clear.
                sendText("{ESC}", null, -1, false, 0, 0);
                ImageStudioHelpers.sleep(1000L);
                sendText("{ESC}", null, -1, false, 0, 0);
                result = true;
            }
            catch (Exception e)
            {
                _log.warn("failed to hybridClearCache chrome", e);
                result = false;
            }
        }
        else
        {
            if (cacheClean || hybridClearCache)
            {
                sendCommand("clear.cookies:", null, createCommandContext(null, 0, null));
            }
            result = true;
        }
        return result;
    }

    /**
     * Wraps the value in single quotes and turns each ' into '\'' so the shell reads it literally:
     * it's becomes 'it'\''s'. A null value becomes 'null' through String.valueOf.
     */
    private static String shellQuote(String value)
    {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Taps only when the "checked" property differs from set. The comparison ignores case, and a
     * missing property counts as unchecked.
     */
    private void setCheckbox(boolean set, String xpath)
    {
        final String val = getElementProperty(xpath, "checked");
        if (set)
        {
            if (!"true".equalsIgnoreCase(val))
            {
                tapElementWithin(xpath, 3000L);
            }
        }
        else
        {
            if ("true".equalsIgnoreCase(val))
            {
                tapElementWithin(xpath, 3000L);
            }
        }
    }
}
