/*
 * Runs a daemon thread that checks about once a second for clients inactive for more than 8000 ms
 * without keepAlive, and hands each one to AgentManager.addClient, which releases it. Locked
 * clients are checked first, then unlocked ones not exempted by their id prefix or a port of -1.
 */
package com.torlelin.image.agent;

import com.torlelin.License.ImageStudioHelpers;

import java.util.ArrayList;

public final class PortWatchDog extends Thread {
	private volatile boolean stop = false;
	private static PortWatchDog instance = null;

	/**
	 * The first call creates, marks as daemon and starts the thread; later calls return the same
	 * thread.
	 */
	public static PortWatchDog getInstance() {
		if (instance == null) {
			instance = new PortWatchDog();
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	private PortWatchDog() {
		super("Port Watch Dog");
	}

	public final void run() {
		for (;;) {
			try {
				// clients silent for more than 8 seconds without keep-alive
				ArrayList<ClientEntry> expired = new ArrayList<>();

				// A lock whose client id has no entry is dropped, so stale locks do not outlive
				// their clients.
				for (Integer port : AgentManager.clientIdByPort.keySet()) {
					String clientId = (String) AgentManager.clientIdByPort
							.get(port);
					ClientEntry entry;
					if ((entry = (ClientEntry) AgentManager.clientsById
							.get(clientId)) != null) {
						if (!entry.keepAlive) {
							if (System.currentTimeMillis()
									- entry.lastActivity > 8000L)
								expired.add(entry);
						}
					} else {
						AgentManager.clientIdByPort.remove(port);
					}
				}

				// Clients with ids starting with "localPort:", "clientID:Perl:", "clientID:Ruby:"
				// or "clientID:UFT:QTPStatic", or with no port (-1), never expire here.
				for (ClientEntry entry : AgentManager.clientsById.values()) {
					String clientID = entry.controller
							.getClientID();
					if ((!clientID.startsWith("localPort:"))
							&& (!clientID.startsWith("clientID:Perl:"))
							&& (!clientID.startsWith("clientID:Ruby:"))
							&& (!clientID.startsWith("clientID:UFT:QTPStatic"))
							&& (entry.getPort()
									.intValue() != -1)) {
						if (!entry.keepAlive) {
							// For example, a last activity at 10,000 ms and a current time of
							// 18,001 ms gives 8,001 > 8,000, so the entry expires.
							if (System.currentTimeMillis()
									- entry.lastActivity > 8000L)
								expired.add(entry);
						}
					}
				}

				// Expiry happens only after both scans, so the maps are not changed while they are
				// being read.
				for (ClientEntry entry : expired) {
					AgentManager.getInstance().addClient(entry);
				}
			} catch (Exception e) {
				AgentManager.log.warn(
						"CheckActiveClients thread exception", e);
			}
			// The pause follows every pass, including failed ones; the caught exception is logged
			// and the loop goes on.
			ImageStudioHelpers.sleep(999L);
		}
	}
}
