/*
 * Opens the instrumentation connection in steps. It launches the instrumentation runner through
 * adb shell am instrument on a free port and polls netstat until the port appears. It then
 * forwards the port, optionally starts the app and checks that it is in the foreground, and opens
 * a UTF-8 socket. Init runs these steps in order under the instance monitor and connectionLock,
 * rechecking the connected flag inside so that concurrent callers connect only once.
 */
package com.torlelin.device.android.instrumentation;

import com.torlelin.device.android.AndroidDeviceUtils;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.device.android.DeviceSdk;
import com.torlelin.device.android.ShellService;
import com.torlelin.device.android.adbUtils.ADBCommand;
import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.Waiter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;

public class ShellInstrumentationConnection extends InstrumentationConnection {

    private final ShellService shellService;
    private final String packageName;
    private final String activityName;
    private final DeviceSdk deviceInfo;
    private final String seeTestVersion;
    private final boolean disableSecurityMode;


    public ShellInstrumentationConnection(ShellService shellService, PortForwarder forwarder,
                                          String packageName, String activityName,
                                          int timeout, String seeTestVersion, boolean disableSecurityMode,
                                          DeviceSdk deviceInfo) {
        this.forwarder = forwarder;
        this.shellService = shellService;
        this.packageName = packageName;
        this.activityName = activityName;
        this.deviceInfo = deviceInfo;
        this.timeout = timeout;
        this.seeTestVersion = seeTestVersion;
        this.disableSecurityMode = disableSecurityMode;
    }

    /**
     * A ;lang= suffix on the activity name selects the language passed to the runner, so
     * Main;lang=fr gives fr; without the suffix none is passed. Launch and the port wait finish
     * before the forward is set up.
     */
    private InetSocketAddress prepareAddress(int timeout, String seeTestVersion, boolean disableSecurityMode) {
        int port = AndroidDeviceUtils.waitForFreePort(shellService, false);
        String lang = null;
        if ((activityName != null) && (activityName.contains(";lang="))) {
            lang = activityName.split(";lang=")[1];
        }
        launchInstrumentation(packageName, lang, port, timeout, shellService, seeTestVersion, disableSecurityMode);
        waitForPort(shellService, port);
        return AndroidDeviceUtils.forwardPort(forwarder, port, "native");
    }

    /**
     * Polls netstat -an up to 12 times with 500 ms pauses, stopping at the first output that
     * contains the port number as text. It returns without error even if the port never appears,
     * and the elapsed time is logged either way.
     */
    private static void waitForPort(ShellService shellService, int port) {
        long start = System.currentTimeMillis();
        String res = null;
        int i = 0;
        while ((i < 12) &&
                ((res == null) || (!res.contains(String.valueOf(port))))) {
            try {
                res = shellService.adbShell(50000L, ADBCommand.Shell.NETSTAT, new String[]{"-an"});
            } catch (Exception e) {
                _log.error("Failed to run netstat", e);
            }
            if ((res != null) && (res.contains(String.valueOf(port)))) {
                _log.debug("successfully established instrumentation on port: " + port);
                break;
            }
            Waiter.sleep(500L);

            i++;
        }
        _log.info("LAUNCH: Waiting for the instrumented application to launch. " + (System.currentTimeMillis() - start));
    }

    /**
     * Builds the am instrument arguments, so port 5000 and timeout 30 give -e port 5000 -e timeout
     * 30, followed by the optional lang, the security flag, the optional version and the test
     * package's ServerInstrumentation runner. INSTRUMENTATION_FAILED: fails at once and is checked
     * first, since it also contains FAILED. Any other FAILED gets one retry after 5 seconds and
     * then a RuntimeException.
     */
    private static void launchInstrumentation(String packageName, String lang, int port, int timeout, ShellService shellService, String seeTestVersion, boolean disableSecurityMode) {
        String testPackageName = InstrumentationUtils.getTestPackageName(packageName);

        String instrumentationCommand = "-e port " + port + " -e timeout " + timeout + (lang != null ? " -e lang " + lang : "") +
                "  -e disableSecurityMode " + disableSecurityMode + " " + (seeTestVersion != null ? " -e seeTestVersion " + seeTestVersion : "") + " " + testPackageName + "/com.torlelin.android.ServerInstrumentation";
        String res = null;

        res = shellService.adbShell(30000L, ADBCommand.Shell.AM.INSTRUMENT, new String[] { instrumentationCommand });
        if ((res != null) && (res.contains("INSTRUMENTATION_FAILED:"))) {
            _log.error("Run fail: " + res);
            throw new InternalException(null, "Launch Instrumentation failed. Please verify that the instrumented application is installed on the device", "OPERATION_FAILURE");
        }
        _log.info("LAUNCH: " + res);
        if ((res != null) && (res.contains("FAILED"))) {
            Waiter.sleep(5000L);
            res = shellService.adbShell(30000L, ADBCommand.Shell.AM.INSTRUMENT, new String[] { instrumentationCommand });
            _log.info("LAUNCH: " + res);
            if ((res != null) && (res.contains("FAILED"))) {
                throw new RuntimeException("Instrumentation has failed.");
            }
        }
    }
    /**
     * Double-checked on connected, so a caller that waited on the locks finds the connection
     * already made. Any earlier socket and forward are closed first. A failure closes whatever was
     * opened and is rethrown as InternalException, leaving connected false so the next
     * ensureConnected tries again.
     */
    @Override
    public synchronized void init(boolean launch) {
        if (!connected.get()) {
            synchronized (connectionLock) {
                if (!connected.get()) {
                    try {
                        closeConnection();
                        InetSocketAddress inetSockAddr = prepareAddress(this.timeout, seeTestVersion, disableSecurityMode);
                        _log.info("init socket to the address " + inetSockAddr.getAddress());

                        // Starting the app is retried once when it is not detected in the
                        // foreground; a second miss is only logged, and connecting continues.
                        if (launch) {
                            _log.info("Launch: " + packageName + "/" + activityName);
                            AndroidDeviceUtils.startActivity(shellService, packageName, activityName);
                            if (!isAppInForeground()) {
                                _log.warn("Cannot detect " + packageName + " in the foreground. Retrying..");
                                AndroidDeviceUtils.startActivity(shellService, packageName, activityName);
                                if (!isAppInForeground()) {
                                    _log.warn("Cannot detect " + packageName + " in the foreground..");
                                }
                            }
                        }

                        // Passes a connect timeout of 60000 to the forwarder.
                        socket = forwarder.connect(inetSockAddr, 60000);

                        reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                        writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
                        // Set only after both streams exist, so ensureConnected never sees a
                        // half-built connection.
                        connected.set(true);
                    } catch (Exception e) {
                        String msg = "Failed to launch app instrumented";
                        _log.error(msg, e);
                        closeConnection();
                        throw new InternalException(e, msg, "OPERATION_FAILURE");
                    }
                }
            }
        }
    }

    /**
     * True when the focused app's package matches and its process is running; after a miss it
     * checks once more, 3 seconds later.
     */
    private boolean isAppInForeground() {
        if ((!packageName.equals(AndroidDeviceUtils.getFocusedApp(shellService).getPackageName())) ||
                (!AndroidDeviceUtils.isProcessRunning(shellService, packageName, deviceInfo))) {
            Waiter.sleep(3000L);
            if ((!packageName.equals(AndroidDeviceUtils.getFocusedApp(shellService).getPackageName())) ||
                    (!AndroidDeviceUtils.isProcessRunning(shellService, packageName, deviceInfo))) {
                return false;
            }
        }
        return true;
    }


}
