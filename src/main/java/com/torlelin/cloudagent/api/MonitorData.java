package com.torlelin.cloudagent.api;

import java.io.Serializable;

/**
 * One message of an agent's UI automator monitor stream (AndroidDevicesService
 * .createMonitorsStream): the raw monitor data, the screen orientation and the app in front.
 */
public class MonitorData implements Serializable {

	private static final long serialVersionUID = 1L;

	private byte[] data;
	private int orientation;
	private String currentAppPackage;
	private String currentAppActivity;

	public MonitorData(byte[] data, int orientation, String currentAppPackage, String currentAppActivity) {
		this.data = data;
		this.orientation = orientation;
		this.currentAppPackage = currentAppPackage;
		this.currentAppActivity = currentAppActivity;
	}

	public byte[] getData() {
		return data;
	}

	public int getOrientation() {
		return orientation;
	}

	public String getCurrentAppPackage() {
		return currentAppPackage;
	}

	public String getCurrentAppActivity() {
		return currentAppActivity;
	}
}
