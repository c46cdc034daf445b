/*
 * Receives four kinds of cloud agent events: removal, addition, connection and disconnection. Each
 * comes with the agent's address and its connection, and RemoteDeviceManager passes null as the
 * connection for additions and removals that have no live connection.
 */
package com.torlelin.device;

import com.torlelin.image.agent.cloud.AgentConnection;

public interface CloudAgentListener {

	void onAgentRemoved(String cloudAgentServerName,
			AgentConnection agentConnection);

	void onAgentAdded(String cloudAgentServerName,
			AgentConnection agentConnection);

	void onAgentConnected(String cloudAgentServerName,
			AgentConnection agentConnection);

	void onAgentDisconnected(String cloudAgentServerName,
			AgentConnection agentConnection);

}
