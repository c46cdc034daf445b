/*
 * Restarts the Android debug bridge off the Swing event thread and reports failures back to the
 * UI. On Windows, doInBackground kills adb, then relaunches it with a devices command. The adb
 * path comes from the running process location, or from the configured path if that is null. On
 * other systems it only refuses while an Android device is online. done() calls get(), so an
 * exception thrown in the background reappears there and is handed with this worker to
 * ResetAndroidBridgeTask via invokeLater.
 */
package com.torlelin.device;

import com.torlelin.image.WindowsDesktopDevice;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.OsUtils;

import imagestudio.ProcessKiller;
import imagestudio.model.AppSettings;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

final class AdbResetWorker extends SwingWorker<Void, Void> {
	private DeviceRegistry deviceManager;

	AdbResetWorker(DeviceRegistry deviceManager) {
		this.deviceManager = deviceManager;
	}

	private Void resetBridge() {
		if (OsUtils.isWindows()) {
			try {
				ProcessKiller.killProcess("adb.exe");
				// Pauses four seconds between killing adb and launching it again.
				Thread.sleep(4000L);
				String adbPath = WindowsDesktopDevice.getInstance().getProcessLocation("adb");
				if (adbPath == null) {
					AppSettings.getInstance();
					adbPath = AppSettings.getAdbPath();
				}

				Runtime.getRuntime().exec(new String[] { adbPath, "devices" });
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else {
			List<AbstractDevice> devices = deviceManager.getDevicesByType(EnumSet.of(DeviceType.ANDROID));
			boolean foundOnline = false;
			// With no Android devices, or all of them Offline, the reset simply returns without
			// error.
			if (devices.size() <= 0) {
				return null;
			}

			Iterator iterator = devices.iterator();

			while (iterator.hasNext()) {
				AbstractDevice d = (AbstractDevice) iterator.next();
				if (d.getState() != DeviceStatus.Offline) {
					foundOnline = true;
					break;
				}
			}

			if (foundOnline) {
				throw new InternalException(null, "Reset Android bridge not supported on Mac O.S ",
						InternalException.INTERNAL_ERROR);
			}
		}

		return null;
	}

	@Override
	protected final void done() {
		try {
			this.get();
		} catch (Exception e) {
			SwingUtilities.invokeLater(new ResetAndroidBridgeTask(this, e));
		}
	}

	@Override
	protected final Void doInBackground() {
		return this.resetBridge();
	}
}
