/*
 * Callback interface taking an agent key and its client object.
 */
package com.torlelin.device;

import com.torlelin.image.agent.cloudagent.CloudAgentClient;

public interface AgentListener {

	void onAgentChanged(final String agentKey, final CloudAgentClient agent);
}
