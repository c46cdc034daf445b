/*
 * Receives ddmlib device events for one host and queues a task for each on the manager's single
 * executor, so the callbacks return at once and the tasks run in arrival order. The connect path
 * later calls checkUnauthorized on a separate thread. That method runs "adb devices" through
 * runAdbCommand and reports unauthorized entries to the registry's listeners as connections.
 */
package com.torlelin.device;

import com.android.ddmlib.AndroidDebugBridge.IDeviceChangeListener;
import com.android.ddmlib.IDevice;

import imagestudio.model.AppSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.List;

final class DeviceChangeListener implements IDeviceChangeListener {
	
	/**
	 * The bridge host this listener was created for; DeviceOnlineTask and DeviceDisconnectTask
	 * read it.
	 */
	String host;
	
	DeviceChangeListener(String host){
		this.host = host;
	}
	
	
    public final void deviceChanged(IDevice iDevice, int i) {
        AdbBridgeManager.executor.execute(new DeviceOnlineTask(this, iDevice));
    }

    public final synchronized void deviceConnected(IDevice device) {
        AdbBridgeManager.executor.execute(new DeviceConnectTask(this, device));

    }

    /**
     * Runs the configured adb with the command's words as its arguments. The whole output is
     * buffered, so the returned reader stays usable after the process is destroyed.
     */
    final synchronized BufferedReader runAdbCommand(String command) throws IOException {
        Process process = null;
        try {
            // The command is split on single spaces and put after the adb path, so "devices" runs
            // as [adbPath, "devices"]; only standard output is read.
            process = Runtime.getRuntime().exec(org.apache.commons.lang3.ArrayUtils.addFirst(command.split(" "), AppSettings.getInstance().getAdbPath()));
            // the whole output is read before the process is destroyed
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder output = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
            }
            return new BufferedReader(new StringReader(output.toString()));
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    public final void deviceDisconnected(IDevice device) {
        AdbBridgeManager.executor.execute(new DeviceDisconnectTask(this, device));
    }

    /**
     * Goes ahead only if the first registered Android device with the same serial is local; a
     * remote match or no match skips the adb call.
     */
    void checkUnauthorized(IDevice iDevice) {
        boolean continueWithUnauthorized = false;
        for (AbstractDevice actualDevice : (List<AbstractDevice>) DeviceRegistry.getInstance().devices) {

            if (!actualDevice.getDeviceInfo().getDeviceType().equals(DeviceType.ANDROID)) {
                continue;
            }

            final String serialNumber = actualDevice.getDeviceInfo().getSerialNumber();
            if (iDevice.getSerialNumber().equals(serialNumber)) {
                if (!actualDevice.getDeviceInfo().isRemote())
                    continueWithUnauthorized = true;
                else
                    continueWithUnauthorized = false;
                break;
            }
        }
        // Every line whose second tab-separated field is "unauthorized" fires onDeviceConnected
        // for this device on each listener, so two such lines give each listener two calls.
        if (continueWithUnauthorized) {
            try {
                BufferedReader output = runAdbCommand("devices");
                String line = null;
                while ((line = output.readLine()) != null) {
                    if (line.split("\t").length > 1
                            && line.split("\t")[1].equals("unauthorized")) {
                        for (DeviceListener3 listener : DeviceRegistry.deviceBridges) {
                            AdbBridgeManager._log.debug("Unauthorized Android Device connected: " + iDevice.getSerialNumber());
                            listener.onDeviceConnected(iDevice);//Consider more appropriate event
                        }
                    }
                }
            } catch (Exception e) {
                // Failures from the command or its parsing are only logged at debug level.
                AdbBridgeManager._log.debug("Failed to check adb devices for unauthorized", e);
            }
        }
    }
}
