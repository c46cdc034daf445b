package com.torlelin.device.ios;

import java.util.Comparator;

/**
 * Ascending pid; Integer.compare avoids subtraction overflow.
 */
final class PidComparator implements Comparator<DeviceProcess> {
	@Override
	public final int compare(DeviceProcess deviceProcess1, DeviceProcess deviceProcess2) {
		return Integer.compare(deviceProcess1.pid, deviceProcess2.pid);
	}
}
