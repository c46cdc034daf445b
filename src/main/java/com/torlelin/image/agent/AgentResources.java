package com.torlelin.image.agent;

/**
 * The anchor of the agent's bundled resources: files shipped in this package (the Windows helper
 * winOperations.exe and its config, for instance) are read with
 * AgentResources.class.getResourceAsStream(name).
 */
public final class AgentResources {

	private AgentResources() {
	}
}
