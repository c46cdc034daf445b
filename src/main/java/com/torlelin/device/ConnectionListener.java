package com.torlelin.device;

import com.torlelin.image.agent.iphone.iosbridge.DeviceBridge;

/**
 * Listener of iOS connection.
 * 
 */
public interface ConnectionListener {

	/**
	 * Fired when the connection is lost.
	 * 
	 * @param agentConnection
	 *            DeviceBridge
	 */
	void onDisconnected(DeviceBridge agentConnection);

	/**
	 * Fired when the connection is established.
	 * 
	 * @param agentConnection
	 *            DeviceBridge
	 */
	void onConnected(DeviceBridge agentConnection);

}
