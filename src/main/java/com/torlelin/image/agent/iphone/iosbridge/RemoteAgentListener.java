/*
 * Routes cloud agent events to IosDeviceManager. Added and connected agents start remote iOS
 * device discovery; removed and disconnected ones stop it. Each call passes the manager given at
 * construction along with the agent's ip and connection.
 */
package com.torlelin.image.agent.iphone.iosbridge;

import com.torlelin.device.CloudAgentListener;
import com.torlelin.image.agent.cloud.AgentConnection;

final class RemoteAgentListener implements CloudAgentListener {
	private IosDeviceManager owner;

	RemoteAgentListener(IosDeviceManager iosDeviceManager2) {
		owner = iosDeviceManager2;
	}

	@Override
	public final void onAgentRemoved(String ip, AgentConnection conn) {
		IosDeviceManager.stopRemoteDiscovery(owner, ip, conn);
	}

	@Override
	public final void onAgentConnected(String ip, AgentConnection conn) {
		IosDeviceManager.startRemoteDiscovery(owner, ip, conn);
	}

	@Override
	public final void onAgentAdded(String ip, AgentConnection conn) {
		IosDeviceManager.startRemoteDiscovery(owner, ip, conn);
	}

	@Override
	public final void onAgentDisconnected(String ip, AgentConnection conn) {
		IosDeviceManager.stopRemoteDiscovery(owner, ip, conn);
	}

}
