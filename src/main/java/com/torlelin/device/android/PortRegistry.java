/*
 * Maps device socket addresses to PortMapping connections in insertion order. Closing a single
 * connection is left to subclasses through closeConnection. removeForward closes and forgets one
 * entry. close attempts every entry, logging and continuing past failures, and then empties the
 * map.
 */
package com.torlelin.device.android;

import com.torlelin.logging.AppLogger;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class PortRegistry implements PortForwarder {
	private static AppLogger log = AppLogger.getLogger(PortRegistry.class);

	private Map<String, PortMapping> ports = new LinkedHashMap<>();

	@Override
	public final void close() {
		// Iterates over a copy so that closeConnection may call forgetPort without modifying the
		// map mid-loop.
		for (PortMapping p : ports.values().toArray(new PortMapping[0])) {
			try {
				closeConnection(p);
			} catch (Exception e) {
				log.error(() -> "cannot close port:" + p);
			}
		}
		ports.clear();
	}

	abstract protected void closeConnection(PortMapping conn);

	@Override
	public final void removeForward(String deviceSocketAddress) {
		PortMapping conn = getForward(deviceSocketAddress);
		// An unknown address is ignored.
		if (conn != null) {
			closeConnection(conn);
			forgetPort(deviceSocketAddress);
		}
	}

	@Override
	public final void putForward(String deviceSocketAddress, PortMapping connection) {
		ports.put(deviceSocketAddress, connection);
	}

	@Override
	public final PortMapping getForward(String deviceSocketAddress) {
		return ports.get(deviceSocketAddress);

	}

	protected boolean hasPort(String resource) {
		return ports.containsKey(resource);
	}

	protected void forgetPort(String resource) {
		ports.remove(resource);
	}
}
