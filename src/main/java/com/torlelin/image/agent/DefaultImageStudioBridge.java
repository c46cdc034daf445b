/*
 * Connects agent requests to the image studio application: screen capture, event reporting, script
 * status, file upload processing, configuration input, shutdown, support-data collection, dump
 * display and device settings. Most methods hand their arguments straight to one studio or utility
 * call and return its result unchanged. A few add steps around the call: captureScreen and
 * displayEridump both bring the main frame's scene tab forward, getConfigurationArgs shows a
 * dialog owned by that frame, and performDeviceOperation adapts a Swing ProgressMonitor to the
 * collector's reporter interface.
 */
package com.torlelin.image.agent;

import com.torlelin.device.Device;
import com.torlelin.image.DeviceController;
import com.torlelin.imagestudio.model.CaptureResult;
import com.torlelin.lcmt.FileUploadProcessor;
import com.torlelin.utils.LogLevel;
import com.torlelin.utils.ProgressReporter;
import com.torlelin.utils.SupportDataCollector;

import imagestudio.app.controller.ApplicationController;
import imagestudio.reporting.events.EventReporter;
import imagestudio.StudioInstance;
import imagestudio.scriptbuilder.ScriptBuilder2;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.swing.ProgressMonitor;

/**
 * Forwards every bridge call to the studio application singletons.
 */
public class DefaultImageStudioBridge implements ImageStudioBridge {

	/**
	 * The controller's string form is the first capture argument, with no file and restCall false.
	 */
	public BufferedImage captureScreen(final DeviceController controller) {
    	// The capture result is ignored. The image is read back from the active studio instance
    	// after the scene tab is made active.
    	imagestudio.actions.CaptureAction.capture(controller.toString(), null, false); 
    	ApplicationController.getInstance().getFrame().setSceneTabActive();
    	return SceneImageUtil.getImage(StudioInstance.getActiveInstance());
	}

	public void reportEvent(String event, String param, LogLevel logLevel) { 
		EventReporter.INSTANCE.reportEvent(event, param, logLevel);
	}
	
	public int getScriptStatus() {
		return (imagestudio.scriptbuilder.ScriptStatusProvider.getInstance()).getStatus();
	}
	
	/**
	 * Unlike captureScreen, this returns the action's CaptureResult as is.
	 */
	public CaptureResult capture(String date, File file, boolean restCall) {
		return imagestudio.actions.CaptureAction.capture(date, file, restCall);
	}
	
	public void notifyScriptExecutionEnded() {
		ScriptBuilder2.getInstance().executionEnded();
	}

	public String processFile(File file, String uploadFileProperty) {
		return FileUploadProcessor.process(file, uploadFileProperty);
	}

	public void notifyAppChanged() {
		ApplicationController.getInstance().notifyApplicationChanged();	
	}

	public String[] getConfigurationArgs() {
		// The dialog is read as soon as setVisible returns. Cancelling throws USER_INPUT_ERROR
		// instead of returning arguments.
		ConfigurationDialog dialog = new ConfigurationDialog(
				ApplicationController.getInstance().getFrame());
		// Centring on the frame happens before setVisible, so the dialog opens over the
		// application window.
		dialog.setLocationRelativeTo(ApplicationController.getInstance().getFrame());
		dialog.setVisible(true);
		if (dialog.isCancel()) {
			throw new InternalException(null, "Configuration dialog was cancelled", "USER_INPUT_ERROR");
		}
		return dialog
				.getConfigurationAsStringArray();		
	}

	public void exit() {
		// Unattended mode is set before the shutdown thread starts.
		imagestudio.actions.ActionSettings.getInstance().setUnatendent(true);
		// exit returns as soon as the thread is started and does not wait for shutdown to finish.
		new ShutdownThread(this).start();

	}
	
	public void performDeviceOperation(boolean isAutomaticDumpGatherOperation, File outputFolder, File imageFile,
			Device device, String deviceName, String screenName, String packageFolder, ProgressMonitor progressMonitor, boolean compress, boolean capture, boolean preview, boolean saveToLog) {
		// A null monitor gives the collector a null reporter; otherwise the anonymous adapter maps
		// each reporter call onto the monitor.
		SupportDataCollector.collectSupportData(isAutomaticDumpGatherOperation, outputFolder, imageFile, device, deviceName, screenName, packageFolder,
				progressMonitor == null ? null : new ProgressReporter() {
					public void setMinMaxBounds(int min, int max) {
						progressMonitor.setMinimum(min);
						progressMonitor.setMaximum(max);
					}

					// Sets the note, then the value, and returns false once the user has
					// cancelled, which tells the collector to stop. Example: after Cancel is
					// pressed, setProgressStat(5, "x") still shows 5 and "x" but returns false.
					public boolean setProgressStat(int value, String progressStatsName) {
						progressMonitor.setNote(progressStatsName);
						setProgressStat(value);
						return !isCancled();
					}

					public void setProgressStat(int value) {
						progressMonitor.setProgress(value);
					}

					public boolean isCancled() {
						return progressMonitor.isCanceled();
					}

					// Closing the monitor removes its dialog once collection ends.
					public void dispose() {
						progressMonitor.close();
					}
				}, compress, capture, preview, saveToLog);
	}
	
    /**
     * Returns true only when an active instance and a frame both exist and the instance accepted
     * the hash and layout. Only then is the frame raised.
     */
    public boolean displayEridump(String sourceHash, String layout) {
    	StudioInstance activeInstance = StudioInstance
				.getActiveInstance();
		if (activeInstance != null && ApplicationController.getInstance().getFrame() != null) {
	    	if (activeInstance.updateForDisplayingEridump(sourceHash, layout)) {
		    	ApplicationController.getInstance().getFrame().toFront();
		    	ApplicationController.getInstance().getFrame().setSceneTabActive();
		    	return true; 
	    	}
	    }
		return false;
    }
    
    /**
     * All three arguments go to DeviceSettings.load unchanged, and its map is returned directly.
     */
    public Map<String, String> getSettings(String deviceSn, String osLevel, boolean useRemoteExecution) {
    	return imagestudio.app.settings.DeviceSettings.load(deviceSn, osLevel, useRemoteExecution);
    }
}
