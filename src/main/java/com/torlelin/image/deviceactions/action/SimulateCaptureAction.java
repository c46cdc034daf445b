/*
 * Passes an image file path to the device's simulateCapture as a SimulateCapture action. A failure
 * is logged, shown in an error dialog and returned as false, and the action describes itself by
 * the file name alone.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.Device;
import com.torlelin.utils.Dialogs;

import java.nio.file.Paths;

public class SimulateCaptureAction extends BaseDeviceAction {

	private static final long serialVersionUID = -5466570018460723808L;
	private String imagePath; 

	public SimulateCaptureAction(Device device, String image) {
		super(device);
		this.type = ActionType.SimulateCapture;
		this.imagePath = image;
	}

	@Override
	protected boolean internalExecute() {
		try {
			this.getDeviceForExecution().simulateCapture(imagePath);
			return true;
		} catch (Exception e) {
			this._log.warn("Failed to send " + imagePath + " to the device.", e);
			Dialogs.getInstance().reportError("Failed to simulate capture. " + e.getMessage(), "Simulate Capture");
			return false;
		}
	}

	@Override
	public String getActionDescription() {
		// Only the last path element is shown; for example, the path dir/shots/pic.png gives a
		// description ending in pic.png.
		return "Simulate Capture: " + " " + Paths.get(imagePath).getFileName().toString();
	}

}
