/*
 * Implements the device connection through a remote management service reached at a host, port and
 * path, optionally secure. Devices are listed and checked through that service, and each is
 * wrapped in a RemoteAndroidDevice built from the same connection settings. terminate only logs;
 * disconnectBridge, the device callbacks and setConnection do nothing.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AndroidDevicesService;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.image.agent.InternalException;

import org.apache.log4j.Logger;

public class RemoteDeviceBridge implements DeviceConnection {

	private final AndroidDevicesService service;
	private final String host, path;
	private final int port;
	private final boolean secure;

	private static Logger _log = Logger.getLogger(RemoteDeviceBridge.class);

	public RemoteDeviceBridge(String host, int port, String path, boolean secure) {
		this.host = host;
		this.port = port;
		this.path = path;
		this.secure = secure;
		service = AgentManagementClientFactory.createAndroidService(host, port, path, 1000 * 60, secure);
	}

	@Override
	public void terminate() {
		_log.debug("terminate bridge " + this.host + ":" + this.port + this.path);
	}

	@Override
	public void disconnectBridge() {
	}

	@Override
	public AndroidDevice[] getDevices() {
		// One service call; each returned identifier becomes a new RemoteAndroidDevice.
		String[] deviceIdentifiers = service.getAllAndroidDevices();

		AndroidDevice[] devices = new AndroidDevice[deviceIdentifiers.length];
		for (int i = 0; i < deviceIdentifiers.length; i++) {
			devices[i] = new RemoteAndroidDevice(host, port, path, secure, deviceIdentifiers[i]);
		}

		return devices;
	}

	@Override
	public AndroidDevice getDeviceBySerial(String serial) {
		// An offline serial throws an InternalException with "OPERATION_FAILURE" instead of
		// returning null.
		if (service.isOnline(serial)) {
			return new RemoteAndroidDevice(host, port, path, secure, serial);
		} else {
			throw new InternalException(null, ("Device " + serial + "is not online."), "OPERATION_FAILURE");
		}
	}

	@Override
	public boolean hasInitialDeviceList() {
		// Reports true at once without waiting for any list.
		return true;
	}

	@Override
	public boolean isConnected() {
		return service.isAdbConnected();
	}

	@Override
	public String getHost() {
		return host;
	}

	public void setConnection(String host, int port, String path) {

	}

	/**
	 * Reports success without contacting the service.
	 */
	public boolean connect() {
		return true;
	}

	@Override
	public void onDeviceAdded(String deviceSerial) {
	}

	@Override
	public void onDeviceRemoved(String deviceSerial) {
	}

}
