package com.torlelin.device.wp.connectivity;

import com.torlelin.device.wp.messages.WPDeviceListMsg;

import java.io.Serializable;

/**
 * What WPConnectivityUtil found about the Windows Phone connection: the device list and the
 * status of the IP-over-USB utility.
 */
public class ConnectivityReport implements Serializable {
	private static final long serialVersionUID = 1L;

	private WPDeviceListMsg deviceListMessage;
	private int connectivityStatus;

	public void setDeviceListMessage(WPDeviceListMsg deviceListMessage) {
		this.deviceListMessage = deviceListMessage;
	}

	public void setConnectivityStatus(int connectivityStatus) {
		this.connectivityStatus = connectivityStatus;
	}
}
