/*
 * Polls adb in the background and maps what it reports onto the states of local Android devices.
 * The daemon thread calls checkDevices, then sleeps ten seconds, and repeats until requestStop is
 * seen. The flag is checked only after the sleep, so stopping can take one more pass and wait.
 * Each pass takes the adb device list, resets two counters and runs checkAndroidDevice on every
 * Android device known to DeviceManager. If every counted device was reported offline, the adb
 * server is killed.
 */
package com.torlelin.device.adb;

import com.torlelin.device.AndroidDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.utils.OsUtils2;
import com.torlelin.utils.Waiter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

class DeviceConnectivityWatchDog extends Thread {
    private static Logger _log;
    /**
     * Volatile because requestStop is called from another thread while run reads it.
     */
    private volatile boolean stop;
    /**
     * Number of local devices adb listed as offline in the current pass; compared with
     * checkedCount after the loop.
     */
    private int offlineCount;
    private int checkedCount;

    public DeviceConnectivityWatchDog() {
        super("Devices Connectivity Watch Dog");
        stop = false;
        offlineCount = 0;
        checkedCount = 0;
        setDaemon(true);
    }

    public void requestStop() {
        stop = true;
    }

    @Override
    public void run() {
        do {
            try {
                checkDevices();
            } catch (Exception ex) {
                // Catching here keeps the loop alive; a failing pass, including a
                // ClassCastException from the cast in checkDevices or an exception from
                // killAdbServer, is only logged.
                DeviceConnectivityWatchDog._log.error("CheckDevices Thread Failure.", ex);
            }
            Waiter.sleep(10000L);
        } while (!stop);
    }

    private void checkDevices() throws IOException {
        // ignore ADB if bridge is disabled
        if (AdbBridgeManager.getInstance().isLocalBridgeDisabled()) {
            return;
        }

        Set<DeviceType> deviceTypes = new HashSet<DeviceType>();
        deviceTypes.add(DeviceType.ANDROID);
        Map<String, String> adbDevices = AdbBridgeManager.getInstance().listAdbDevices();
        // No list means no information, so device states and counters from the last pass are left
        // as they are.
        if (adbDevices == null) {
            return;
        }
        offlineCount = 0;
        checkedCount = 0;
        for (Device device : DeviceManager.getInstance().getDevicesByType(deviceTypes)) {
            // Assumes every ANDROID-type device is an AndroidDevice.
            checkAndroidDevice((AndroidDevice) device, adbDevices);
        }
        // Example: two local devices both listed offline give 2 >= 2 and kill the server; one
        // offline and one listed as device give 1 < 2 and nothing happens. Zero counted devices
        // never kill it.
        if (offlineCount > 0 && offlineCount >= checkedCount) {
            killAdbServer();
        }
    }

    /**
     * The command is passed as an argument array, so an adb path with spaces stays whole. The
     * process is started but not waited for.
     */
    protected static void killAdbServer() {
        try {
            DeviceConnectivityWatchDog._log.warn("adb kill server");
            // On macOS the process is built with ProcessBuilder with no directory set, so it runs
            // in the current working directory; elsewhere Runtime.exec runs the same command.
            if (OsUtils2.isMacOs()) {
                new ProcessBuilder(new String[] { ImageStudioConfiguration.getInstance2().getAdbPath(), "kill-server" }).directory(null)
                        .start();
            } else {
                Runtime.getRuntime().exec(new String[] { ImageStudioConfiguration.getInstance2().getAdbPath(), "kill-server" });
            }
        } catch (Throwable t) {
            // Any failure to start the process leaves as its original exception, unchecked,
            // through sneakyThrow.
            throw sneakyThrow(t);
        }

    }

    /**
     * Only serials starting with localhost, in any case, are resolved: it asks the device for
     * ro.serialno over adb -s and returns the first output line. With no output, or when the
     * command fails with IOException, the input serial is returned unchanged; other serials and
     * null come back as given.
     */
    protected static String getDeviceSerialNumber(String serial) {
        String result = null;
        try {
            if (serial != null && serial.toLowerCase().startsWith("localhost")) {
                Process p = null;
                if (OsUtils2.isMacOs()) {
                    p = new ProcessBuilder(new String[] { ImageStudioConfiguration.getInstance2().getAdbPath(), "-s", serial, "shell",
                            "getprop", "ro.serialno" }).directory(null).start();
                } else {
                    p = Runtime.getRuntime().exec(new String[] { ImageStudioConfiguration.getInstance2().getAdbPath(), "-s", serial,
                            "shell", "getprop", "ro.serialno" });
                }
                InputStream stdIn = p.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stdIn));
                try {
                    result = reader.readLine();
                } finally {
                    // The process is destroyed after one line is read so it is not left running;
                    // its streams are then closed.
                    p.destroy();
                    reader.close();
                    p.getErrorStream().close();
                    p.getOutputStream().close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return (result == null ? serial : result);
    }

    private void checkAndroidDevice(AndroidDevice device, Map<String, String> adbDevices) {
        // Remote devices are neither counted nor updated.
        if (!device.getDeviceInfo().isRemote()) {
            try {
                String serial = device.getDeviceInfo().getSerialNumber();

                checkedCount++;
                // Marks the device Offline when its serial is not found in the text form of the
                // adb list; the loop below may then override that with a more specific state.
                if (adbDevices.entrySet().isEmpty() || !adbDevices.entrySet().toString().contains(serial)) {
                    device.setState(DeviceStatus.Offline);
                }
                for (Map.Entry<String, String> entryMap : adbDevices.entrySet()) {
                    String androidSerial = entryMap.getKey();
                    String status = entryMap.getValue();
                    // For the entry with this serial: unauthorized gives Unauthorized, offline in
                    // any case gives Error and is counted, device gives Ready unless the device is
                    // already Open; other statuses leave the state unchanged.
                    if (androidSerial.equals(serial) && status.equals("unauthorized")) {
                        device.setState(DeviceStatus.Unauthorized);
                    } else if (androidSerial.equals(serial) && status.equalsIgnoreCase("offline")) {
                        offlineCount++;
                        device.setState(DeviceStatus.Error);
                    } else if (!device.getState().equals(DeviceStatus.Open) && androidSerial.equals(serial)
                            && status.equals("device")) {
                        device.setState(DeviceStatus.Ready);
                    }
                }

            } catch (Exception e) {
                DeviceConnectivityWatchDog._log.warn("checkAndroidDevice Exception", e);
            }
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at run time, so the original throwable goes out as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

    static {
        DeviceConnectivityWatchDog._log = Logger.getLogger(DeviceConnectivityWatchDog.class.getName());
    }
}
