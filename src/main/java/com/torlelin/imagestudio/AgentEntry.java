package com.torlelin.imagestudio;

/**
 * One agent of an AgentsConfig: the port it serves on (-1: any free port), its place in the list
 * and the device platform it is for (such as "ANDROID").
 */
public class AgentEntry {
	public int port = -1;
	public int index;
	public String platform;

	@Override
	public String toString() {
		return "agent " + index + " (" + platform + ") on port " + port;
	}
}
