package imagestudio.actions;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceStatus;

import java.util.List;

/** Opens devices (their screen windows), as the studio's "open device" action does. */
public final class ActionRunner2 {

	private static final long POLL_MILLIS = 100;

	private ActionRunner2() {
	}

	/** Opens every device of the list that is not open yet. */
	public static void run(List<AbstractDevice> devices) {
		for (AbstractDevice device : devices) {
			if (device.getState() != DeviceStatus.Open) {
				device.openDevice();
			}
		}
	}

	/**
	 * Opens the device unless it is open, then waits until it reports itself open.
	 *
	 * @return whether the device was open within the timeout (milliseconds)
	 */
	public static boolean waitForDevice(AbstractDevice device, long timeout) {
		if (device.getState() == DeviceStatus.Open) {
			return true;
		}
		device.openDevice();
		long end = System.currentTimeMillis() + timeout;
		while (device.getState() != DeviceStatus.Open) {
			if (System.currentTimeMillis() >= end) {
				return false;
			}
			try {
				Thread.sleep(POLL_MILLIS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}
}
