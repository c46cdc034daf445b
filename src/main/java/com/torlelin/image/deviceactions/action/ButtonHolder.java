package com.torlelin.image.deviceactions.action;

import com.torlelin.image.agent.DeviceKey;

/**
 * Lets code read or swap the key of atomic and composite button actions alike.
 */
public interface ButtonHolder {

	public abstract DeviceKey getButton();

	public abstract void setButton(DeviceKey button);

}
