/*
 * Drives an Android device for native apps: it launches packages either plainly or under an
 * instrumentation server, installs and uninstalls APKs with optional instrumented skeletons, runs
 * JavaScript against elements, and reads the device IP and Chrome timeout settings. For apps not
 * routed to the browser, an instrumented launch goes from launchApplication to launchPackage and
 * then launchInstrumented. That path picks a free device port, starts "am instrument" on it, waits
 * for the port in netstat, forwards it, starts the activity and polls for a UI view.
 * hasInstrumentation is the shared gate: it reconnects the instrumentation client on demand,
 * through the port forward or the service socket chosen by a project flag. Both waitForIdle and
 * setApplicationSecurityMode depend on it. State such as packageName, activityName, nativePort and
 * instrumentationClient is held in inherited fields that these methods read and write in turn.
 */
package com.torlelin.device;

import com.torlelin.config.AgentFlags;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.AndroidDeviceUtils;
import com.torlelin.device.android.ApkInstaller;
import com.torlelin.device.instrumentation.ApkCache;
import com.torlelin.device.instrumentation.android.AndroidInstrumentation;
import com.torlelin.device.instrumentation.android.ApkInfo;
import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.device.instrumentation.android.InstrumentedApp;
import com.torlelin.device.android.instrumentation.ServiceInstrumentationClient;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.imagestudio.apps.AppMode;
import com.torlelin.imagestudio.apps.AppRecord;
import com.torlelin.imagestudio.apps.AppRepository;
import com.torlelin.imagestudio.apps.AppUtils;
import com.torlelin.imagestudio.apps.Analytics;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.DeviceSelection;
import com.torlelin.utils.script.ScriptEngine2;
import com.torlelin.licenseutil.LicenseUi;
import com.torlelin.utils.MessageBundle;
import com.torlelin.utils.Waiter;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;

public class AndroidNativeDevice extends AndroidDevice2 implements ApplicationSecurity {
    /**
     * -1 means no override, so getPort falls back to the device default.
     */
    private int chromeLoadTimeout = -1;

    /**
     * Each constructor takes device details from a different source and, after the parent
     * constructor runs, sets the device category from that same source.
     */
    public AndroidNativeDevice(AndroidDevice device) {
        super(device);
        this.setDeviceCategory(DeviceUtils.getAndroidDeviceCategory(device));
    }

    public AndroidNativeDevice(DeviceInfoImpl deviceInfo) {
        super(deviceInfo);
        this.setDeviceCategory(deviceInfo.getCategory());
    }

    public AndroidNativeDevice(CloudServerDeviceInfo deviceInfo) {
        super(deviceInfo);
        this.setDeviceCategory(DeviceCategory.fromString(deviceInfo.getDeviceCategory()));
    }

    @Override
    public void launchApplication(String app, ArgumentMap params) {
        Boolean stop = params.getBoolean("relaunch");
        Boolean instu = params.getBoolean("instrumented");
        println("LAUNCH: native launch a: " + app + ", instu:" + instu + " stop: " + stop);

        AppRecord record = AppRepository.getInstance().find(app);
        boolean isInstrumentedRecord = (record != null) && record.isInstrumented();
        // An app whose repository record is already instrumented never takes the instrumented
        // launch path, whatever the "instrumented" parameter says.
        instu = instu && !isInstrumentedRecord;
        // Agent mode or an instrumentable app reboots and goes through openBrowser; every other
        // app is launched as a package.
        if ( AgentFlags.useAgent || AppUtils.isInstrumentable(app)) {
            reboot();
            openBrowser(app, stop, instu);
        } else {
            launchPackage(app, instu, stop);
        }
    }

    private void launchPackage(String app, boolean instu, boolean stop) {
        String packName = stripCloudPrefix(app);
        reboot();
        String language = null;
        // A ";lang=" suffix carries a language for the instrumentation command; e.g.
        // "pkg.name;lang=fr" gives packName "pkg.name" and language "fr", and only the first two
        // split parts are kept.
        if (packName != null && packName.contains(";lang=")) {
            String[] split = packName.split(";lang=");
            packName = split[0];
            language = split[1];
        }

        // This must run before the start calls below, which read the packageName and activityName
        // fields.
        this.parseActivityName(packName);

        // A plain launch starts the activity directly and skips all instrumentation setup.
        if (!instu) {
            launchActivity(packageName, activityName, stop);
            getScreenSettings().releaseAutomator(false);
        } else {
            launchInstrumented(stop, language);
        }
    }

    private void launchInstrumented(boolean stop, String language) {
        // A running app with a live instrumentation connection and a visible UI is reused unless a
        // stop was requested.
        if (tryReuseRunningApp(stop)) {
            return;
        }

        if (stop) {
			println("LAUNCH: Stop package: " + packageName);
            applicationClose(packageName);
        }

        // Two attempts are made, and each starts by closing any earlier instrumentation so a stale
        // connection or port is not carried over.
        int tries = 2;
        for (int i = 0; i < tries; i++) {
			println("LAUNCH: init instrumentation #" + i);
            closeInstrumentation();

            try {
                // The order matters: pick the port, keep the minimum delay since lastInstallTime,
                // start the instrumentation on that port, forward to it, and only then start the
                // app.
                nativePort = findFreeNativePort();
                waitForMinimumLaunchTime();
                runInstrumentCommand(language, nativePort);

                // Set up socket forwarding to instrumentation
                setupInstrumentation();
                launchActivity(packageName, activityName, false);

                waitForNativeUi();
                break;
            } catch (RuntimeException e) {
				println("LAUNCH: fail on iteration: " + i);
                getScreenSettings().releaseAutomator(false);
                if (i == tries - 1) {
                    if (deviceInfo.isRemote() && getAutomator().isRestrictedActivity(packageName)) {
                        _log.warn("Failed to launch " + packageName + ". " + MessageBundle.getString("appManager.ErrorDialog.message8"));
                        throw new RuntimeException(MessageBundle.getString("appManager.ErrorDialog.message8"));
                    }
                    throw e;
                }
            } finally {
                // The automator is released after every attempt, whether it succeeded or failed.
                getScreenSettings().releaseAutomator(false);
            }
        }
        // Reached only after a successful attempt, since a failure on the last attempt throws out
        // of the loop.
        Analytics.record(packageName, getPlatform(), AppMode.INSTRUMENTED, 2);
    }

    /**
     * Needs nativePort set first; it waits for that port to show up on the device, forwards a host
     * address to it, then initializes the client over that address.
     */
    protected void setupInstrumentation() {
        waitForNativePort(nativePort);
        this.nativeAddress = getNativeAddress(nativePort);
        initInstrumentation();
    }

    private void waitForNativeUi() {
        long start = System.currentTimeMillis();
        // Example: a remote device with fast.launch unset waits 10 s doubled to 20 s plus 10 s, so
        // 30 s; a local device with fast.launch "false" waits 10 s.
        long waitTime = 10000L;
        if (getDeviceInfo().isRemote()) {
            waitTime *= 2L;
        }
        if (!"false".equals(getDeviceProperty("fast.launch"))) {
            waitTime += 10000L;
        }
        boolean isUiFound = waitForIdle(waitTime);

        // No UI within the wait counts as a failed attempt in launchInstrumented.
        if (!isUiFound) {
            _log.debug("waitForInstrumentedNative time is " + (System.currentTimeMillis() - start));
			throw new RuntimeException("Failed to identify instrumented UI elements after launch.");
        }
        checkInstrumentationVersion();
        _log.info("Native wait time: " + (System.currentTimeMillis() - start));
        println("LAUNCH: Native check OK");
    }

    private void checkInstrumentationVersion() {
		// A version other than 5.2 only logs warnings; the launch still succeeds.
		webViewVersion = instrumentationClient.getInstrumentationVersion();
        if (webViewVersion != 5.2) {
            _log.warn("Application instrumentation version is " + webViewVersion);
            _log.warn("Application instrumentation version should be 5.2");
            _log.warn(MessageBundle.getString("application.Launch.Instrumentation.Version"));
		}
    }

    private InetSocketAddress getNativeAddress(int nativePort) {
        InetSocketAddress instAddress;
        try {
            // Any forwarding error is wrapped in a RuntimeException, so launchInstrumented treats
            // it as a failed attempt.
            instAddress = this.getDeviceConnection().openForward(-1, nativePort, "native");
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        _log.info("LAUNCH: will use native port: " + instAddress);
        return instAddress;
    }

    private void waitForNativePort(int nativePort) {
        long start = System.currentTimeMillis();
        String existingPorts = null;
        // Polls netstat up to 12 times on a remote device and 8 locally; it returns whether or not
        // the port appeared, leaving later steps to fail if nothing is listening.
        final int triesAmount = getDeviceInfo().isRemote() ? 12 : 8;
        for (int i = 0; i < triesAmount; i++) {
            try {
                existingPorts = this.runShell("netstat", "-an");
            } catch (Exception e) {
                _log.error("Failed to run netstat",e);
            }
            // The match is a plain substring test on the netstat text.
            if (existingPorts != null && existingPorts.contains(String.valueOf(nativePort))) {
                break;
            }
        }
        println("LAUNCH: Waiting for the instrumented application to launch. " + (System.currentTimeMillis() - start));
    }

    private void runInstrumentCommand(String language, int nativePort) {
		println("LAUNCH: run instrument");
        String seeTestVersion = LicenseUi.getInstance().getVersion();
    	final Boolean securityMode = ImageStudioConfiguration.getInstance2().getBoolean(ProjectProperty.INSTRUMENTATION_SECURITYMODE);
        // Builds one "am instrument" shell command that passes the port, timeout, optional
        // language, security flag and optional version as extras, targeting the
        // ServerInstrumentation runner in the test package derived from packageName.
        String command = "am instrument -e port " + nativePort + " -e timeout " + getTimeout() +
                (language != null ? " -e lang " + language : "") + " " +
                " -e disableSecurityMode " + securityMode + " " +
                (seeTestVersion != null ? " -e seeTestVersion " + seeTestVersion : "") + " " +
                InstrumentationUtils.getTestPackageName(packageName) + "/com.torlelin.android.ServerInstrumentation";
        String res = injector.executeShellCommand(command, 30000);
        // Checked before the generic "FAILED" test below, because this text also contains "FAILED"
        // and means the instrumented package is missing; it is reported as an operation failure
        // with no retry.
        if (res != null && res.contains("INSTRUMENTATION_FAILED:")) {
            _log.error("Run fail: " + res);
            throw new InternalException(null, "Launch Instrumentation failed. Please verify that the instrumented application is installed on the device", InternalException.OPERATION_FAILURE);
        }

		println("LAUNCH: " + res);
        // Any other failure text gets one retry after 5 s; a second failure throws a
        // RuntimeException, which ends the current launch attempt.
        if (res != null && res.contains("FAILED")) {
            // retry with delay
            Waiter.sleep(5000);
            String resi = injector.executeShellCommand(command, 30000);
			println("LAUNCH: " + resi);
            if (resi != null && resi.contains("FAILED")) {
                throw new RuntimeException("Instrumentation has failed.");
            }
        }
    }

    private void waitForMinimumLaunchTime() {
        // Ensures at least 8 s have passed since lastInstallTime. E.g. 3 s elapsed means a 5 s
        // sleep, and 9 s elapsed means no sleep.
        long waitTime = 8000 - (System.currentTimeMillis() - lastInstallTime);
        if (waitTime > 0) {
            Waiter.sleep(waitTime);
        }
    }

    @Override
    protected boolean hasInstrumentation() {
        // The INSTRUMENTATION_NEW_VERSION project flag picks the connection style; the property is
        // looked up by name with valueOf.
        if (!ImageStudioConfiguration.getInstance2().getBoolean(ProjectProperty.valueOf("INSTRUMENTATION_NEW_VERSION"))) {
            // Here a client that was never created stays null, so this returns false until a
            // launch creates one; a disconnected client is reconnected through
            // setupInstrumentation using the current nativePort.
            if (instrumentationClient != null && !instrumentationClient.isConnected()) {
                this.setupInstrumentation();
            }
        }else{
            // new framework, service support
            ensureInstrumentation();
        }
        return instrumentationClient != null && instrumentationClient.isConnected();
    }

    private void ensureInstrumentation() {
        // Any client that is not service-type, including one made by a launch, is replaced by a
        // new service connection.
        if (this.instrumentationClient == null || !this.instrumentationClient.isService()) {
            connectInstrumentation();
        }
        // A client that failed to connect is dropped, so callers see null rather than a dead
        // connection.
        if (this.instrumentationClient != null && !this.instrumentationClient.isConnected()) {
            this.instrumentationClient = null;
        }
    }
    public void connectInstrumentation() {
        try {
            // Opens a forwarded socket to device port 7891 and builds the service client on it.
            Socket socket = getLastSmsMessage();
            this.instrumentationClient = new ServiceInstrumentationClient(this,socket, getTimeout());
        } catch (IOException e) {
            _log.warn("Can not get instrumentation Socket");
            this.instrumentationClient = null;
        }
    }

    public Socket getLastSmsMessage() {
        int devPort = 7891;
        return forwardSocket(devPort, "instThread");
    }

    private Socket forwardSocket(int devPort, String comment) {
        InetSocketAddress instAddress = null;
        // Errors from openForward reach the caller unchanged; connectInstrumentation handles only
        // IOException.
        try {
            instAddress = this.getDeviceConnection().openForward(-1, devPort, comment);
        } catch (Exception e) {
            throw  e;
        }
        _log.debug("create port forward to instrumentation: " + instAddress);
        return this.getDeviceConnection().connect(instAddress, 0);
    }

    private int findFreeNativePort() {
        // One netstat snapshot is taken before the loop and reused for every candidate; if netstat
        // fails or returns null, the first candidate is accepted.
        String existingPorts = "";
        try {
            existingPorts = this.runShell("netstat", "-an");
        } catch (Exception e) {
            e.printStackTrace();
        }
        int port = -1;
        long start = System.currentTimeMillis();
        // Candidates are drawn for up to 10 s, and exceptions from findFreePort just trigger
        // another draw; if every candidate clashes, the last one is returned anyway, and -1 if
        // none was ever drawn.
        while (System.currentTimeMillis() - start < 10000L) {
            try {
                port = AndroidDeviceUtils.findFreePort();
            } catch (Exception e) {
                continue;
            }
            if (existingPorts == null || !existingPorts.contains(String.valueOf(port))) {
                return port;
            }
        }
        return port;
    }

    private boolean tryReuseRunningApp(boolean stop) {
        try {
            // stop is checked last, so even a relaunch request runs isPackageRunning and
            // hasInstrumentation, which may reconnect the client.
            if (isPackageRunning(packageName) && hasInstrumentation() && !stop) {
                launchActivity(packageName, activityName, false);
                if (waitForIdle(0)) {
					println("LAUNCH: Native is running OK");
                    getScreenSettings().releaseAutomator(false);
                    return true;
                }
				// An app that is running but shows no UI falls through to a full launch.
				println("LAUNCH: Native is not running");
            }
            return false;
        } catch (Exception e) {
            _log.error("Exception caught", e);
            return false;
        }
    }

    @Override
    public String getElementText(WebElement webElement, int frameIndex, String scriptToExecute, long timeOut) {
        int napTime = DeviceSelection.getInstance().getSettings().getInt(ProjectProperty.JS_NAP_TIME);
        // Padding is added only on Android versions below 5, only to scripts not already wrapped
        // as "javascript:(function(){" (spaces ignored), and only when napTime is positive.
        if (getVersion() < 5 && !scriptToExecute.replaceAll(" ", "").startsWith("javascript:(function(){") && napTime > 0) {
            String addFunction = "function sleep(milliseconds) {\n" +
                    "var start = new Date().getTime();\n" +
                    "for (var i = 0; i < 1e7; i++) {\n" +
                    "  if ((new Date().getTime() - start) > milliseconds){\n" +
                    "    break;\n" +
                    "  }\n" +
                    "}\n" +
                    "}\n" +
                    "var startTime = new Date().getTime();" + scriptToExecute;
            // The padded script records start and end times and busy-waits for the remainder, so
            // it takes at least napTime ms; e.g. napTime 500 with a 200 ms script sleeps 300 ms,
            // though the loop stops after 1e7 iterations even if time remains.
            scriptToExecute = addFunction + "\nvar endTime = new Date().getTime();\n" +
                    "if(startTime+" + napTime + " >= endTime){sleep(" + napTime + "-(endTime-startTime));} ";

        }

        // The timestamped, compressed script is what both execution paths run.
        String fixed = HybridWebElement.initAndCompressWithJsonResult(HybridWebElement.addTimeStamp(scriptToExecute),
                this.isChromeForeground(), this.getVersion());
        //validate
        final Exception invalidScriptException = ScriptEngine2.INSTANCE.getSyntexException(fixed);
        if(invalidScriptException != null){
            throw new InternalException(invalidScriptException, invalidScriptException.getMessage(), InternalException.USER_INPUT_ERROR);
        }
        if (this.isChromeForeground()) {
            // With Chrome in the foreground, the script runs through the Chrome client with a
            // 100000 ms limit.
            return chromeClient.executeJavaScript(fixed, 100000L);
        } else {
            try {
                String res = getElementProperty("javascript.run:", fixed, webElement);
                _log.debug("Javascript result:" + res);
                return res;
            } catch (WebDriverException e) {
                if (e.getMessage() != null &&
                        e.getMessage().startsWith("Only the original thread that created a view hierarchy can touch its views.")) {
                    return "";
                }
                throw e;
            }
        }
    }

    @Override
    public boolean waitForIdle(long timeout) {
        // A lost connection is re-established here, since hasInstrumentation reconnects.
        if (!hasInstrumentation()) {
            _log.warn("deviceControl == null");
            return false;
        }
		 logWebErrors = false;
        try {
            // Success means any android.view.View was found within the timeout, and errors count
            // as not idle; web errors are not logged during the search.
            return findWebElement("class", "android.view.View", 0, timeout, null, false, null) != null;
        } catch (Exception e) {
            _log.warn("Failed to identify instrumented UI elements",e);
            return false;
        } finally {
            // logWebErrors ends up true after every call, whatever its value was before.
            logWebErrors = true;
        }
    }

    @Override
    protected boolean removeApplication(String app, boolean keepData, boolean replace, boolean instaAppUninst, boolean instUninst) {
        reboot();
        try {
            // A "cloud:" app is uninstalled by its stripped name through uninstallCloudApp, and
            // that result is returned.
            if (app != null && app.startsWith("cloud:")) {
                return uninstallCloudApp(stripCloudPrefix(app), false);
            } else {
				println("Uninstall: " + app);
                // With instUninst, the test package derived from app is removed first;
                // instaAppUninst closes instrumentation afterwards even if uninstalling failed.
                if (instUninst) {
                    ApkInstaller.uninstallApp(AndroidDeviceUtils.toShellService(getAdbClient()), InstrumentationUtils.getTestPackageName(app), true);
                }
                ApkInstaller.uninstallApp(AndroidDeviceUtils.toShellService(getAdbClient()), app, replace);
                // Clears appLaunched when the removed package is the current one; the comparison
                // ignores case.
                if (currentPackage.equalsIgnoreCase(app)) {
                    appLaunched = false;
                }
                return true;
            }
        } catch (Exception e) {
            // Failures are logged and reported as false rather than thrown.
            _log.error("Exception caught", e);
        } finally {
            if (instaAppUninst) {
                closeInstrumentation();
            }
        }
        return false;
    }
	
    @Override
    public AppInfo installApplication(String app, boolean keepData, boolean replaceInstall, boolean ability, long timeoutMs) {
        String packName = null, act = null;
        reboot();
        String skeletonPath = null;

        String filePath = resolveAppPath(app);
        AppRecord record = AppUtils.findRecord(filePath, timeoutMs);
        String appVersion = null;
        final File apk = new File(filePath);

        // A path that is not a local file is resolved through the app repository, which is
        // refreshed first if it is empty.
        boolean changeOnServer = !apk.exists();
        if (changeOnServer) {
            // Detect automatically between regular instrumentation or skeleton installation.
            // Only if instrumentation is needed, otherwise will install as is.

            if(AppRepository.getInstance().count() == 0){
                //init
                AppRepository.getInstance().refresh();
            }

            if (record != null) {
                if (record.isBlacklisted()) {
                    throw new InternalException(null, MessageBundle.getString("application.blacklist.message"), InternalException.OPERATION_FAILURE);
                } else if (record.isInstrumented()) {
                    filePath = record.getFile().getAbsolutePath();
                    packName = record.getPackageName();
                    if (record.getVersion() == 2) {
                        keepData = false;
                    }
                } else {
                    // Split records go through installRecord and skip everything below.
                    if (record.isSplit()) {
                        return installRecord(record, keepData, replaceInstall);
                    }
                    File f = record.getFile();
                    filePath = f.getAbsolutePath();
                    // The skeleton sits beside the APK with an "a." prefix; e.g. "/apps/x.apk"
                    // gives "/apps/a.x.apk".
                    skeletonPath = new File(f.getParentFile(), "a." + f.getName()).getAbsolutePath();
                    packName = record.getPackageName();
                    if (record.getVersion() == 2) {
                        keepData = false;
                    }
                    appVersion = record.getVersionName();
                }
            } else if (ImageStudioConfiguration.getInstance2().getBoolean(ProjectProperty.valueOf("INSTRUMENTATION_NEW_VERSION"))) {
                keepData = true;
            }
        }
        // When keepData is true, this replaces any skeleton path taken from the record with one
        // beside the path that was passed in.
        if (keepData) {
            skeletonPath = new File(apk.getParentFile(), "a." + apk.getName()).getAbsolutePath();
        }

        boolean skeletonExist = (skeletonPath != null) && (new File(skeletonPath).exists());
        File actualFile = new File(filePath);
        if (!actualFile.exists()) {
            throw new RuntimeException("File not found: " + filePath);
        }
        String appFilePath = filePath;
        // With no skeleton yet, the APK is instrumented now; a resigned copy becomes the file to
        // install and is linked and marked in the repository, which is refreshed and registered
        // with ApkCache.
        if (!skeletonExist && keepData) {
            try {
                InstrumentedApp instr = AndroidInstrumentation.instrumentApkPath(null, filePath, true, null, ability);
                packName = instr.getPackageName();
                act = instr.getMainActivity();
                final boolean instrumentedImplicitly = instr.isAlreadyInstrumented();

                File resigned = instr.getResignedFile();
                if (resigned != null) {
                    AppRepository.getInstance().linkSkeleton(actualFile, resigned.getName());
                    appFilePath = resigned.getAbsolutePath();
                    AppRepository.getInstance().markSkeleton(resigned.getName());
                    ApkCache.register(AppRepository.getInstance().refresh());
                }
                // An APK that was already instrumented yields no new skeleton, so skeletonExist
                // stays false.
                if (!instrumentedImplicitly) {
                    // not instrumented at all
                    skeletonPath = instr.getSkeletonFile().getAbsolutePath();
                    skeletonExist = (skeletonPath != null) && new File(skeletonPath).exists();
                }
            } catch (Exception ie) {
                // Any instrumentation error aborts the install.
                throw new RuntimeException(ie);
            }
        }

        // Package and activity are read from the APK when nothing above supplied them; a read
        // failure leaves both null and the install goes on.
        if (packName == null) {
            // Parse info from APK
            try {
                File f = new File(filePath);
                ApkInfo apkInfo = InstrumentationUtils.readApkInfo(f, true);
                packName = apkInfo.packageName;
                act = apkInfo.activityName;
            } catch (Exception ignored) {
            }
        }
        boolean isLastApp = false;
        if (packName != null) {
            // Blocked packages are refused even when the file exists locally.
            if (AppUtils.isBlockedPackage(packName)) {
                throw new InternalException(null, MessageBundle.getString("application.blacklist.message"), InternalException.OPERATION_FAILURE);
            }
            // isLastApp is true when no package is current or the current one is being
            // reinstalled; it is passed on as instaAppUninst, so instrumentation is closed after
            // the old copy is removed.
            if (packageName == null) {
                isLastApp = true;
            } else if (packageName.equals(packName)) {
                isLastApp = true;
            }
        }
        if (!skeletonExist) {
            _log.warn("Skeleton doesn't exist: " + skeletonPath);
            skeletonPath = null;
        }
        final String packNameConst = packName;
        final boolean lastConst = isLastApp;
        try {
            // Removes the old copy first with replace set to !ability; the test package is
            // uninstalled only when a skeleton exists, and one full remove-and-install retry
            // follows any failure, with a second failure propagating.
            removeApplication(packNameConst, false, !ability, lastConst, skeletonExist);
            installApk(ability, appFilePath, skeletonPath);
        } catch (Exception e) {
            _log.warn("Failed to install apk. Retrying.",e);
            removeApplication(packNameConst, false, !ability, lastConst, skeletonExist);
            installApk(ability, appFilePath, skeletonPath);
        }
        AppInfo appInfo = new AppInfo();
        appInfo.setPackageName(packName);
        appInfo.setActivityName(act);
        appInfo.setVersion(appVersion);
        // Records INSTRUMENTED when keepData ended true, otherwise DEBUG.
        Analytics.record(packName, "android", keepData ? AppMode.INSTRUMENTED : AppMode.DEBUG, 1);
        return appInfo;
    }

    @Override
    public AppInfo installApplication(String app, boolean keepData, boolean replaceInstall, boolean ability) {
        return installApplication(app, keepData, replaceInstall, ability, -1);
    }

    @Override
    public boolean setFlagPair(boolean instUninst, boolean instaAppUninst) {
        // Both arguments are ignored; Chrome's data is cleared, Chrome is reopened only if it was
        // in front before, and the result is always true.
        boolean isChromeActive = isChromeForeground();
        applicationClearData(CHROME_PACKAGE);
        if (isChromeActive) {
            openBrowser("chrome:", false, true);
        }
        return true;
    }

    @Override
    public int getPort() {
        return chromeLoadTimeout != -1 ? chromeLoadTimeout : getNoDumpValue();
    }

    @Override
    public void setVolume(int chromeLoadTimeout) {
        // Stores the override that getPort returns; passing -1 restores the device setting.
        this.chromeLoadTimeout = chromeLoadTimeout;
    }

    @Override
    public int getNoDumpValue() {
        // The CHROME_LOAD_TIMEOUT device setting, which getPort uses when no override is set.
        return DeviceSetting.CHROME_LOAD_TIMEOUT.readAsIntProperty(deviceInfo);
    }

    @Override
    public InetAddress getIpAddress() {
        try {
            // Only the wlan0 interface is read; the getprop fallback value is trimmed before
            // lookup, and failure of both, or any exception, yields null.
            String ipInfo = parseIpAddress(this.runShell("ip addr show dev wlan0"));
            // Use alternative "getprop", if "ip addr" doesn't return the inet address.
            if (ipInfo == null || ipInfo.trim().isEmpty()) {
                ipInfo = runShell("getprop dhcp.wlan0.ipaddress");
                if (ipInfo == null || ipInfo.trim().isEmpty()) {
                    _log.error("Failed to retrieve IP address of the deviceID=" + getDeviceInfo().getSerialNumber());
                    return null;
                }
            }
            // InetAddress.getByName parses a numeric address without a DNS lookup; a hostname
            // would be resolved.
            return InetAddress.getByName(ipInfo.trim());

        } catch (Exception e) {
            _log.error("Exception caught when tried to retrieve IP address of the deviceID=" + getDeviceInfo().getSerialNumber(), e);
            return null;
        }
    }

    /**
     * Returns the text between the first "inet " and the next "/"; e.g. a line "inet ADDR/24 brd
     * ..." yields "ADDR", while empty input, no "inet ", no "/" or nothing between them gives "".
     */
    private String parseIpAddress(String ipInfo) {
        String pattern = "inet ";
        if(ipInfo == null || ipInfo.trim().isEmpty()) {
            return "";
        }
        int offset = ipInfo.indexOf(pattern);
        if (offset < 0) {
            return "";
        }
        int eof = ipInfo.indexOf("/", offset+pattern.length());
        if(eof < 0 || offset + pattern.length() >= eof) {
            return "";
        }
        return ipInfo.substring(offset + pattern.length(), eof).trim();
    }

    @Override
    public void setApplicationSecurityMode(String mode) {
        try {
            // hasInstrumentation may reconnect first; without a connection, the RuntimeException
            // below is caught and rewrapped, so callers see InternalException with INTERNAL_ERROR
            // for every failure.
            if(hasInstrumentation()){
                this.instrumentationClient.setSecurityMode(mode);
            } else {
                throw new RuntimeException("Instrumentation is not initialized.");
            }
        } catch (Exception e) {
            throw new InternalException(e, "Unable to set application security mode", InternalException.INTERNAL_ERROR);
        }
    }
}
