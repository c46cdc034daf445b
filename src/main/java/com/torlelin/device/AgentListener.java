/*
 * Forwards cloud agent events to the bridge manager: an added or connected agent refreshes device
 * states through refreshDevices, and a removed or disconnected agent closes that agent's bridge.
 */
package com.torlelin.device;

import com.torlelin.image.agent.cloud.AgentConnection;

final class AgentListener implements CloudAgentListener {
	private AdbBridgeManager owner;
	
	AgentListener(AdbBridgeManager owner){
		this.owner = owner;
	}
	
	@Override
	public final void onAgentRemoved(String host, AgentConnection agentConnection) {
		owner.closeBridge(agentConnection);
	}
	
	@Override
	public final void onAgentAdded(String host, AgentConnection agentConnection) {
		owner.refreshDevices(host, agentConnection);
	}
	
	@Override
	public final void onAgentConnected(String host, AgentConnection agentConnection) {
		owner.refreshDevices(host, agentConnection);		
	}
	
	@Override
	public final void onAgentDisconnected(String host, AgentConnection agentConnection) {
		owner.closeBridge(agentConnection);
	}
}
