/*
 * One sample: its formatted value, its time (-1 until set) and its source name.
 */
package com.torlelin.image.monitor;

public final class MonitorData {
	public long time = -1L;

	public String data = null;

	public String sourceName = null;
}
