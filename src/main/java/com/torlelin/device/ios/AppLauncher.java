/*
 * Launches, finds and stops apps on one iOS device, with one shared instance per device id kept in
 * a static cache until close(). launchApp looks the app up by bundle id or URL scheme, then
 * launchWithRetries runs each native launch as a LaunchTask on the shared executor with a
 * 10-second limit. It then confirms the launch by finding a running process whose path ends like
 * the app's executable path. Public methods that touch the device are synchronized per instance,
 * so launches and stops on one device do not overlap.
 */
package com.torlelin.device.ios;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.NamedThreadFactory;
import com.torlelin.utils.Waiter;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppLauncher {

    static final Logger _log = LoggerFactory.getLogger(AppLauncher.class);

    private static final Map<String, AppLauncher> cache = new ConcurrentHashMap<String, AppLauncher>();
    public static ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("ios-launch-"));

    private static final int defaultCode = 0;

    final String deviceId;
    InstrumentsMessageHandler2 launchCallback;

    /**
     * If init() throws because developer mode cannot be set up, nothing is cached and the next
     * call tries again.
     */
    public static synchronized AppLauncher getInstance(String deviceId) {
        AppLauncher launcher = cache.get(deviceId);
        if (launcher == null) {
            launcher = new AppLauncher(deviceId);
            launcher.init();
            cache.put(deviceId, launcher);
        }
        return launcher;
    }

    /**
     * Only drops the cached instance; later getInstance calls build and initialise a new one.
     */
    public static synchronized void close(String deviceId) {
        AppLauncher removed = cache.remove(deviceId);
        if (removed != null) {
            _log.info("Removed information on launched apps on device " + removed.deviceId);
        }
    }

    private AppLauncher(String deviceId) {
        this.deviceId = deviceId;
        this.launchCallback = new InstrumentsMessageHandler2(this, "Application Launch");
    }

    private void init() {
        if (IosUtils.setupDeveloperMode(deviceId) == false)
            throw new IllegalStateException("Could not setup development mode on device " + deviceId);

    }

    /**
     * Exact bundle id matches win over URL scheme matches; for example "myscheme" finds the app
     * that lists it only when no app has that bundle id. Returns null when neither matches.
     */
    public synchronized AppInfo findApp(String bundleId) {
        AppInfo appInfo = null;
        IosUtils.getApplicationPath(deviceId, bundleId);
        List<AppInfo> appList = IosUtils.getApplicationsInfo(deviceId);
        for (AppInfo app : appList)
            if (app.getBundleId().equals(bundleId)) {
                appInfo = app;
                break;
            }
        if (appInfo == null)
            for (AppInfo app : appList)
                if (app.getUrlSchemes().contains(bundleId)) {
                    appInfo = app;
                    _log.debug("Found bundle id " + app.getBundleId() + " for url scheme " + bundleId);
                    break;
                }
        return appInfo;
    }

    /**
     * The splashboard cleanup runs only when the kill reports success.
     */
    public synchronized boolean stopApp(String bundleId) {
        boolean ret = InstrumentsConnection.getInstrumentsConnection(deviceId).killApp(bundleId);
        if (ret) {
            InstrumentsConnection.getInstrumentsConnection(deviceId).killSplashboardProcesses();
        }
        return ret;
    }

    public synchronized boolean launchApp(String bundleId) {
        boolean bridgeApp = "com.torlelin.Browser".equals(bundleId) || "com.torlelin.Mayfly".equals(bundleId) || "com.torlelin.LaunchAgent".equals(bundleId);
        boolean result = false;
        AppInfo appInfo = findApp(bundleId);

        if (appInfo == null) {
            return false;
        }
        String appPath = appInfo.getPath();

        // Bridge apps get a single attempt first; on failure the device log is checked
        // for an invalid code signature before retrying.
        int numOfTimesToTry = bridgeApp ? 1 : 4;
        // A non-bridge app gets four attempts here; a bridge app gets one, then three more after
        // the syslog check, so four in all if it never starts.
        result = launchWithRetries(appInfo, appPath, appInfo.isDebug(), numOfTimesToTry);
        if (bridgeApp && !result) {
            StringBuilder sb = new StringBuilder();
            try {
                // Reads up to 60000 ms of device log; the invalid-signature message turns the
                // failure into an InternalException asking for a manual launch on the device, and
                // no retry is made.
                IosUtils.readSyslog(deviceId, 60000L, sb);
                if (sb.toString().contains("because it has an invalid code signature")) {
                    String message = "Please Launch iOS Bridge Application On The Device. This Is Only Required Upon First Connection.";
                    throw new InternalException(null, message, "INTERNAL_ERROR");
                }
            } catch (InterruptedException e) {
                _log.warn("Can not get the log from the device", e);
            }
            result = launchWithRetries(appInfo, appPath, appInfo.isDebug(), 3);
        }
        return result;
    }

    /**
     * Compares path components from the end, at most four of them; for ".../Foo.app/Foo" against a
     * process path ending "Foo.app/Foo" both components match. If one path runs out first, the
     * parts compared so far decide. Returns 0 when no process matches, which callers treat as not
     * running.
     */
    private int findPid(AppInfo appInfo) {
        Collection<ProcessInfo> processes = InstrumentsConnection.getInstrumentsConnection(deviceId).getRunningProcesses();
        String[] bundleComponents = (appInfo.getPath() + "/" + appInfo.getBundleExecutable()).split("/");
        for (ProcessInfo processInfo : processes) {
            String[] procComponents = processInfo.path.split("/");
            int procIndex = procComponents.length - 1;
            int bundleIndex = bundleComponents.length - 1;
            int count = 0;
            boolean match = true;
            while (count <= 3 && procIndex >= 0 && bundleIndex >= 0) {
                if (!procComponents[procIndex].equals(bundleComponents[bundleIndex])) {
                    match = false;
                    break;
                }
                procIndex--;
                bundleIndex--;
                count++;
            }
            if (match) {
                return processInfo.pid;
            }
        }
        return 0;
    }

    public int unlockDevice() {
        IosUtils.setupDeveloperMode(deviceId);
        // Reuses the debugserver launch with SpringBoard and a separate message handler; the
        // native return code is passed back unchanged.
        return ExperideviceLibrary.launch_via_debugserver("com.apple.springboard", "/System/Library/CoreServices/SpringBoard.app", deviceId,
                new InstrumentsMessageHandler2(this, "Device Unlock"), defaultCode, 0);
    }

    /**
     * Any earlier debugserver processes are killed once before the first attempt. Only a native
     * return code of 0 or a timeout counts as started, and both must then be confirmed by a pid.
     */
    private boolean launchWithRetries(AppInfo appInfo, String appPath, boolean isDebugMode, int numOfRetries) {
        int code = -1;
        int index = 0;
        String bundleId = appInfo.getBundleId();

        InstrumentsConnection.getInstrumentsConnection(deviceId).killDebugServerProcesses();
        boolean result = false;
        do {
            Future<Integer> future = executor.submit(new LaunchTask(this, bundleId, appPath, isDebugMode));
            try {
                code = future.get(10, TimeUnit.SECONDS);
                result = (code == 0);
            } catch (InterruptedException e) {
                // Cancelling the future and restoring the interrupt flag stops the retry loop at
                // once.
                future.cancel(true);
                Thread.currentThread().interrupt();
                _log.warn("Interrupted while launching " + bundleId + " on " + deviceId, e);
                break;
            } catch (ExecutionException e1) {
                _log.error("Could not run " + bundleId + " on " + deviceId, e1.getCause());
            } catch (TimeoutException e) {
                // A launch still running after the timeout counts as started; the pid check below confirms it
                result = true;
            }
            if (result) {
                // The wait grows with each attempt: 0 ms on the first, 2000 ms on the second, 4000
                // ms on the third, before the first pid lookup.
                Waiter.sleep(index * 2000);
                int pid = findPid(appInfo);
                _log.debug("pid for bundle " + bundleId + " : " + pid);
                if (pid < 1) {
                    Waiter.sleep(2000);
                    pid = findPid(appInfo);
                    _log.debug("pid for bundle " + bundleId + " : " + pid);
                    if (pid < 1) {
                        result = false;
                        // With no process found after a second 2000 ms wait, the attempt counts as
                        // failed and a still-running launch is cancelled before the next try.
                        future.cancel(true);
                    }
                }
            }

        } while (++index < numOfRetries && !result);

        return result;

    }

    public static void shutdownExecutor() {
        executor.shutdownNow();
    }

    public Collection<ProcessInfo> getRunningProcesses() {
        return InstrumentsConnection.getInstrumentsConnection(deviceId).getRunningProcesses();
    }

}
