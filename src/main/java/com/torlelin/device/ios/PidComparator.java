/*
 * Orders ProcessInfo records by their pid alone, ignoring every other field, for sorting process
 * lists.
 */
package com.torlelin.device.ios;

import java.util.Comparator;

/**
 * Ascending pid; Integer.compare avoids subtraction overflow.
 */
final class PidComparator implements Comparator<ProcessInfo> {
	@Override
	public final int compare(ProcessInfo deviceProcess1, ProcessInfo deviceProcess2) {
		// Equal pids compare as 0, so a stable sort keeps their original order.
		return Integer.compare(deviceProcess1.pid, deviceProcess2.pid);
	}
}
