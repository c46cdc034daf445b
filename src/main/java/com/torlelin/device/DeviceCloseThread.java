/*
 * Closes one device on its own named thread, discarding any exception close throws.
 */
package com.torlelin.device;

final class DeviceCloseThread extends Thread {
	private AbstractDevice device;

	DeviceCloseThread(DeviceRegistry deviceRegistry, String string, AbstractDevice device) {
		super(string);
		this.device = device;
	}

	@Override
	public final void run() {
		try {
			device.close();
		} catch (Exception e) {
		}
		return;
	}
}
