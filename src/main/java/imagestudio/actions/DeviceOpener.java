package imagestudio.actions;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceStatus;

/**
 * Opens a device's window and waits until the device reports that it is open.
 */
public final class DeviceOpener {

	private DeviceOpener() {
	}

	/**
	 * Opens the device unless it is open already, then waits up to timeout milliseconds for the
	 * Open state.
	 *
	 * @return whether the device is open
	 */
	public static boolean openAndWait(AbstractDevice device, long timeout) {
		if (device.getState() != DeviceStatus.Open) {
			device.openDevice();
		}
		long end = System.currentTimeMillis() + timeout;
		while (device.getState() != DeviceStatus.Open && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return device.getState() == DeviceStatus.Open;
	}
}
