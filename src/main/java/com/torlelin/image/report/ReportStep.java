/*
 * Represents one row of the report: a step id, its description and time, and a map from device
 * serial number to that device's analyzed image. The time and both timestamps are taken when the
 * step is created. updateDescription changes the text only under its own rules, then refreshes the
 * shared step table.
 */
package com.torlelin.image.report;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class ReportStep {
	int id;
	public Map<String, AnalyzedImage> devices;	
	String description = null;;
	public String time = ManualReportManager.getInstance().timeFormat.format(new Date());
	public long startTime = System.currentTimeMillis();
	public long lastModified = System.currentTimeMillis();
	boolean sentText = false;
	private boolean flagged = false;
	
	
	public ReportStep(StepData stepData) {
		this.id = stepData.id;
		this.devices = new HashMap<>();
		String serialNumber = null;
		// With no device or no device info, the screenshot is stored under a null key, which
		// HashMap allows.
		if (stepData.device != null && stepData.device.getDeviceInfo() != null) {
			serialNumber = stepData.device.getDeviceInfo().getSerialNumber();
		}
		this.devices.put(serialNumber, stepData.screenshot);
		this.description = stepData.description;
	}
	
	public ReportStep(int id) {
		this.id = id;
		this.devices = new HashMap<>();
		this.description = null;
	}

	/**
	 * Returns true only if the text changed. A null description changes nothing, an existing
	 * description is replaced only when force is set, and an equal one is left alone. For example,
	 * with Tap already set, updateDescription("Send text: hi", false) returns false; with force
	 * set it stores the text, sets sentText and returns true.
	 */
	public final boolean updateDescription(String description, boolean force) { 
		boolean b = true;
		if (description == null) {
			b = false;
		} else {
			if (!(force) && this.description != null) {
				b = false;
			} else {					
				if (this.description != null && description != null && this.description.equals(description)) {
					b = false;
				} else {
					if (description.startsWith("Send text:")) {
						sentText = true;
					}
					this.description = description;
					ReportTableModel tableModel = ((ReportTableModel) ManualReportManager.getInstance().view.content.stepTable.getModel());
					tableModel.fireTableDataChanged();
					lastModified = System.currentTimeMillis();
				}
			}
		}
		return b;
    }
	
	/**
	 * Never returns null; a step with no description reads as an empty string.
	 */
	public final String getDescription() {
		if (description == null) {
			return "";
		} else {
			return description;
		}
	}
}
