/*
 * Base for every recorded device action. It holds the action's type, ID, success flag and
 * per-action check switches. It keeps the device serial beside a transient device reference, so
 * the device can be looked up again after deserialization. Subclasses supply the screenshot and
 * the UI target.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceRegistry;
import com.torlelin.image.tree.UiNode;
import com.torlelin.imagecache.CachedImage;

import java.awt.image.BufferedImage;
import java.io.Serializable;

import org.apache.log4j.Logger;

public abstract class DeviceAction implements Serializable {
	protected static Logger _log = Logger.getLogger(DeviceAction.class);
	public int position = -1;
	/**
	 * The check switches default to on; GroupedAction copies them from its first member.
	 */
	public boolean checkDevice = true;
	public boolean checkScreen = true;
	public boolean checkWeb = true;
	public boolean checkImage = true;
	protected boolean success = true;
	public long R = -1L;
	protected ActionType type = ActionType.Unknown;
	protected long ID = -1L;
	/**
	 * This field is not serialized; after deserialization it stays null until getDevice finds the
	 * device by its serial.
	 */
	public transient AbstractDevice device = null;
	private String deviceSerial;

	/**
	 * The device must be non-null, since its serial is read at once.
	 */
	DeviceAction(AbstractDevice device) {
		this.deviceSerial = device.getDeviceInfo().getSerialNumber();
		this.device = device;
	}

	@Override
	public String toString() {
		// Falls back to the stored serial when no matching device can be found.
		AbstractDevice d = getDevice();
		return "DeviceAction: " + this.type + "\n" + "\tID = " + this.ID + ""
				+ "\n" + "\tDevice = " + (d != null ? d.getDeviceInfo().getName() : this.deviceSerial)
				+ "\n";
	}

	public final long getID() {
		return this.ID;
	}

	public final AbstractDevice getDevice() {
		// Scans the registry for a matching serial and caches the first match. If none matches, it
		// logs an error and returns null, and the next call scans again.
		if (this.device == null) {
			// the device reference is transient; find it again by its serial
			DeviceRegistry reg = DeviceRegistry.getInstance();
			for (AbstractDevice d : reg.devices) {
				if (d.getDeviceInfo().getSerialNumber()
						.equals(this.deviceSerial)) {
					this.device = d;
					return d;
				}
			}
			_log.error("Device with serial " + this.deviceSerial
					+ " not found.");
		}
		return this.device;
	}

	public abstract BufferedImage getImage2();

	public abstract CachedImage getScreenImage();

	public final boolean isSuccess() {
		return this.success;
	}

	public final void setSuccess(boolean flag) {
		this.success = flag;
	}

	public final ActionType getType() {
		return this.type;
	}

	public int getPosition() {
		return this.position;
	}

	public abstract UiNode getTarget();
}
