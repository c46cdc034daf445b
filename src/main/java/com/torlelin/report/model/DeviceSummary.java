package com.torlelin.report.model;

/**
 * The device line of a report header: what the device is and which system it runs.
 */
public class DeviceSummary {
	private String name;
	private String operatingSystem;
	private String model;
	private String manufacturer;
	private String version;
	private String screenSize;
	private String serialNumber;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOperatingSystem() {
		return operatingSystem;
	}

	public void setOperatingSystem(String operatingSystem) {
		this.operatingSystem = operatingSystem;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getScreenSize() {
		return screenSize;
	}

	public void setScreenSize(String screenSize) {
		this.screenSize = screenSize;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	@Override
	public String toString() {
		return "DeviceSummary [name=" + name + ", operatingSystem=" + operatingSystem + ", model=" + model
				+ ", manufacturer=" + manufacturer + ", version=" + version + ", screenSize=" + screenSize
				+ ", serialNumber=" + serialNumber + "]";
	}
}
