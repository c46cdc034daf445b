/*
 * Root of all recorded device actions and serializable. The device reference is transient; only
 * its serial number is serialized, and getDeviceForExecution looks the device up again by that
 * serial among the DeviceManager devices and caches the match. execute is the single entry point:
 * it asks shouldExecute, stores the result of internalExecute in success, logs any exception and
 * shows a failure dialog for composite actions. Subclasses implement the screenshot, dump and
 * activity getters.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.ActivityInfo;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.image.ScreenSource;
import com.torlelin.imagecache.CachedImage;
import com.torlelin.utils.Dialogs;

import java.awt.image.BufferedImage;
import java.io.Serializable;

import org.apache.log4j.Logger;

public abstract class DeviceAction implements Serializable  {
	private static final long serialVersionUID = -5498341863117137957L;
	protected static Logger _log = Logger.getLogger(DeviceAction.class);

	/**
	 * -1 until a manual report assigns an index.
	 */
	private int  manualReporterID = -1;
	public   boolean forExecution = true;
	public   boolean forAggregation = true;
	public   boolean forAnalyzer = true;
	public   boolean forReporter = true;
	protected boolean success = false;
	/**
	 * -1 until setExecutionTime; delayLastAtomic reads it from the press action.
	 */
	private long executionTime = -1;

	protected ActionType type = ActionType.Unknown;

	/**
	 * The event ID is the event "when" value, (the time the event recorded). <br>
	 * the getter is the getID() method.<br>
	 */
	protected long ID = -1;
	private transient Device device = null;
	private String deviceForExecution;

	public Device getDevice() {
		return device;
	}

	DeviceAction(Device device) {
		// Subclass constructors assign the real ID after this one.
		ID = -1;
		deviceForExecution = device.getDeviceInfo().getSerialNumber();
		this.device = device;
	}

	@Override
	public String toString() {
		String out = "DeviceAction: " + type + "\n";
		out += "\tID = " + ID + "" + "\n";
		Device d = getDeviceForExecution();
		// Falls back to the stored serial when the lookup finds no device.
		out += "\tDevice = " + (d != null ? d.getDeviceInfo().getName() : deviceForExecution) + "\n";

		return out;
	}

	public long getID() {
		return ID;
	}

	/**
	 * Returns the cached device, or searches by serial; when nothing matches, an error is logged
	 * and null is returned.
	 */
	public Device getDeviceForExecution() {
		if (device == null) {
			for (Device d : DeviceManager.getInstance().getDevices()) {
				if (d.getDeviceInfo().getSerialNumber().equals(deviceForExecution)) {
					device = d;
					return d;
				}
			}
			_log.error("Device with serial " + deviceForExecution + " not found.");
		}
		return device;
	}

	public void setDeviceForExecution(AbstractDevice device) {
		// Serial and cached device are updated together so a later lookup finds the same device.
		this.deviceForExecution = device.getDeviceInfo().getSerialNumber();
		this.device = device;
	}

	public abstract BufferedImage getPreActionScreenShot();

	public abstract BufferedImage getPostActionScreenShot();
	
	public abstract CachedImage getPreCachedImage();

	public abstract CachedImage getPostCachedImage();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public ActionType getType() {
		return type;
	}

	public void setType(ActionType type) {
		this.type = type;
	}

	public int getManualReporterID() {
		return manualReporterID;
	}

	public void setManualReporterID(int index) {
		this.manualReporterID = index;
	}

	public long getExecutionTime() {
		return executionTime;
	}

	public void setExecutionTime(long executionTime) {
		this.executionTime = executionTime;
	}

	public final void execute() {
		if(shouldExecute()) {
			try {
				// If internalExecute throws, success keeps its earlier value, false unless set
				// before.
				success =  internalExecute();

			} catch (Exception e) {
				_log.warn("Cannot send event", e);
			}
			
			// failures of composite actions are reported to the user
			if(success == false && this instanceof CompositeAction) {
				Dialogs.getInstance().showMessage("Operation Failed: " + type);
			}
		}
	}

	protected abstract boolean shouldExecute();

	abstract protected boolean internalExecute ();

	public abstract ViewNode getPreNativeSearchElement();

	public abstract ActivityInfo getRunningActivityInfo();

	public abstract boolean isAtomic();
	
	public abstract ScreenSource getScreenProvider();
	
}
