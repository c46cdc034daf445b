/*
 * Holds one device's outcome within a multi-device step: device name, status, screenshot path,
 * total duration and a multiplier-roll string. All are plain text that is stored and returned
 * unchanged, with no checks. Instances sit in the device list of a MultiDeviceReportResult.
 */
package com.torlelin.report.model;

public class DeviceResult {
	private String multiplierRoll;
	private String deviceName;
	private String status;
	private String screenshotPath;
	private String totalDuration;

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getScreenshotPath() {
		return screenshotPath;
	}

	public void setScreenshotPath(String screenshotPath) {
		this.screenshotPath = screenshotPath;
	}

	public String getTotalDuration() {
		return totalDuration;
	}

	public void setTotalDuration(String totalDuration) {
		this.totalDuration = totalDuration;
	}

	public void setMultiplierRoll(String multiplierRoll) {
		this.multiplierRoll = multiplierRoll;
		
	}

	public String getMultiplierRoll() {
		return multiplierRoll;
	}

	@Override
	public String toString() {
		// The multiplier roll is not part of this text.
		return "DeviceResult [deviceName=" + deviceName + ", status=" + status + ", screenshotPath=" + screenshotPath
				+ ", totalDuration=" + totalDuration + "]";
	}
}
