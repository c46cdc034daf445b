/*
 * Supplies the source name that Monitor.addData copies onto each sample.
 */
package com.torlelin.image.monitor;

public abstract interface MonitorSource {
	public abstract String getSourceName();
}
