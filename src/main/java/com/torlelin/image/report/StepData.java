/*
 * Carries the id, description, device and screenshot used to build a ReportStep. The two-argument
 * form leaves device and screenshot null, as ReportOpener does when it loads a step from a file.
 */
package com.torlelin.image.report;

import com.torlelin.device.AbstractDevice;

public final class StepData {
	int id;
	String description;
	AbstractDevice device;
	AnalyzedImage screenshot;
	
	public StepData(int id, String description) {
		this(id, description, null, null);
	}
	public StepData(int id, String description, AbstractDevice device, AnalyzedImage screenshot) {
		this.id = id;
		this.description = description;
		this.device = device;
		this.screenshot = screenshot;
	}
}
