/*
 * Contract through which agent code reaches the studio side: screen capture for a controller,
 * event reporting at a log level, script status and end notice, file capture and processing,
 * app-change notice, configuration args, exit, device operations, Eridump display and per-device
 * settings lookup.
 */
package com.torlelin.image.agent;

import com.torlelin.device.Device;
import com.torlelin.image.DeviceController;
import com.torlelin.imagestudio.model.CaptureResult;
import com.torlelin.utils.LogLevel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.swing.ProgressMonitor;

public interface ImageStudioBridge {
	public BufferedImage captureScreen(final DeviceController controller);
	
	public void reportEvent(String event, String param, LogLevel logLevel); 

	public int getScriptStatus();
	
	public CaptureResult capture(String date, File file, boolean restCall);
	
	public void notifyScriptExecutionEnded();
	
	public String processFile(File file, String uploadFileProperty);
	
	public void notifyAppChanged();
	
	public String[] getConfigurationArgs();
	
	public void exit();
	
	/**
	 * Parameters name the output folder, image file, device and screen, with a progress monitor
	 * and flags for compress, capture, preview and saving to log.
	 */
	public void performDeviceOperation(boolean isAutomaticDumpGatherOperation, File outputFolder, File imageFile, Device device,
			String deviceName, String screenName, String packageFolder, ProgressMonitor progressMonitor, boolean compress, boolean capture, boolean preview, boolean saveToLog);

    public boolean displayEridump(String sourceHash, String layout);

    public Map<String, String> getSettings(String deviceSn, String osLevel, boolean useRemoteExecution);
}
