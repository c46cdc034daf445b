/*
 * Contract for a device agent session that connects to a host and port, sends JSON requests with a
 * sequence number and a timeout, and can be closed.
 */
package com.torlelin.device.ios;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public interface IosAgentSession {

	public void close();
	
	public Map<Integer, Pair<String, String>> getMappings();

	public void connect(String host, int port);

	public String request(String json, Integer sequenceNumber, int timeout);

	boolean isAlive();
}
