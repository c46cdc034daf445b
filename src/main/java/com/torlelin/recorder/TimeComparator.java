/*
 * Orders RecordedEvents by ascending time. The constructor ignores its argument, and
 * non-RecordedEvent inputs throw ClassCastException.
 */
package com.torlelin.recorder;

import java.util.Comparator;

final class TimeComparator implements Comparator {
	TimeComparator(EventCollector collector) {

	}

	@Override
	public int compare(Object o1, Object o2) {
		RecordedEvent record1 = (RecordedEvent) o1;
		RecordedEvent record2 = (RecordedEvent) o2;
		return (int) (record1.time - record2.time);
	}
}
