package com.torlelin.device.ios;

/**
 * The device refused to start its image mounter service while the developer disk image was being
 * mounted, as a locked device does.
 */
public class MountingDeveloperImageException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MountingDeveloperImageException(String udid) {
		super("Could not mount the developer image on device " + udid + ". Please unlock the device and try again.");
	}
}
