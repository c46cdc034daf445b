/*
 * Registering an agent first queries its version with a short 5000-timeout client, then keeps a
 * normal client inside a CloudAgentClient. The result is stored under the write lock, closing any
 * live client it replaces. ensureAgent skips names that already hold a live agent and notifies
 * each listener after any attempt. checkNetwork registers the agent if needed, runs three probes
 * on it in parallel threads and joins their results line by line.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AgentManagementService;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.torlelin.image.agent.cloudagent.AgentDeviceRecord;
import com.torlelin.utils.ProgressReporter;
import com.torlelin.utils.NoOpProgressMonitor;
import com.torlelin.utils.EdtWarningProxy;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/**
 * Process-wide singleton that maps "host:port" names to remote agents. A failed connection is
 * stored as CloudAgentClient.DISCONNECTED, and lookups report it as null.
 */
public class RemoteAgentRegistry {
	private static org.apache.log4j.Logger log = com.torlelin.logging.LoggerFactory.getLogger(RemoteAgentRegistry.class);
	
	/**
	 * Registration errors are only logged; a missing agent then yields the default message instead
	 * of probe results.
	 */
	public String checkNetwork(AgentDeviceRecord remoteDevice, com.torlelin.utils.ProgressReporter agentLicense){
		String remoteDeviceName = remoteDevice.getAgentName();
		try {
			getInstance().ensureAgent(remoteDeviceName, remoteDevice.getDevice().isSecured());
		} catch (Exception e) {
			log.error("Cannot add remote agent: " + remoteDeviceName, e);
		}
		ProgressReporter l = agentLicense;
		if (l == null) {
			l = NoOpProgressMonitor.getInstance();
		}
		// The reporter's range is set to 0..4 before the probes start, and all three probes share
		// that same reporter.
		l.setMinMaxBounds(0, 4);
		CloudAgentClient remoteAgent = lookupAgent(remoteDeviceName);
		String networkCheckResult = "Could not check network properties.";
		if (remoteAgent != null) {
			// The second argument, 0, 1 or 2, selects each probe's kind; the result lines keep
			// that order.
			NetworkPropertyCheck localProbe = new NetworkPropertyCheck(remoteAgent, 0, l);
			NetworkPropertyCheck remoteProbe = new NetworkPropertyCheck(remoteAgent, 1, l); 
			NetworkPropertyCheck internetProbe = new NetworkPropertyCheck(remoteAgent, 2, l);
			
			localProbe.start();
			remoteProbe.start();
			internetProbe.start();
			try {
				localProbe.join();
				remoteProbe.join();
				internetProbe.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return networkCheckResult;
			}
			// A cancelled reporter replaces the probe results with a cancellation message.
			if (l.isCancled()) {
				networkCheckResult = "Operation cancelled by user";
			} else {
				networkCheckResult = localProbe.getResult() + "\n" + remoteProbe.getResult() + "\n" + internetProbe.getResult();
			}
		}
		return networkCheckResult;
	}	

	private static Logger _log = Logger.getLogger(RemoteAgentRegistry.class);

	private Map<String, CloudAgentClient> agents;
	/**
	 * Records when each name last failed to connect; it is a plain HashMap, written only while the
	 * write lock is held.
	 */
	private Map<String, Long> failedTimes;
	private Collection<AgentStatusListener> listeners;
	/**
	 * Guards the check and replacement of entries; agents is a concurrent map, so lookupAgent
	 * reads it without the lock.
	 */
	private ReadWriteLock lock = new ReentrantReadWriteLock(false);

	private RemoteAgentRegistry() {
		this.agents = new ConcurrentSkipListMap<String, CloudAgentClient>();
		this.failedTimes = new HashMap<String, Long>();
		this.listeners = new CopyOnWriteArraySet<AgentStatusListener>();
	}

	private static RemoteAgentRegistry instance = new RemoteAgentRegistry();

	public static RemoteAgentRegistry getInstance() {
		return instance;
	}
	
	public void ensureAgent(String name, boolean secured) {
		lock.readLock().lock();
		try {
			CloudAgentClient agent = agents.get(name);
			// A DISCONNECTED entry counts as absent, so each call retries a failed name.
			if (agent == null || agent == CloudAgentClient.DISCONNECTED) {
				// do nothing. the agent will be registered below.
			} else {
				return;
			}
		} finally {
			lock.readLock().unlock();
		}

		// The read lock is released before this, since registerAgent takes the write lock and a
		// ReentrantReadWriteLock read lock can't be upgraded.
		registerAgent(name, secured);
		// Listeners get null after a failed registration, since lookupAgent maps DISCONNECTED to
		// null.
		notifyListeners(name, lookupAgent(name));
	}

	private CloudAgentClient lookupAgent(String name) {
		CloudAgentClient agent = agents.get(name);
		if (agent == CloudAgentClient.DISCONNECTED) {
			return null;
		}
		return agent;
	}

	private void notifyListeners(String name, CloudAgentClient agent) {
		for (AgentStatusListener listener : listeners) {
			listener.onAgentChanged(name, agent);
		}
	}

	private void registerAgent(final String name, final boolean secured) {
		// Names must be exactly host and port: "host:7100" splits into two pieces, while a bare
		// host or an IPv6 literal with colons is rejected.
		String[] pieces = name.split(":");
		if (pieces.length != 2) {
			throw new IllegalArgumentException("The device host machine must be specified in form of <hostname/ip>:<port>");
		}

		int port;
		try {
			port = Integer.parseInt(pieces[1]);
		} catch (NumberFormatException ex) {
			throw new IllegalArgumentException("Could not parse port " + pieces[1]);
		}

		// Starts as DISCONNECTED so any failure below leaves that sentinel to be stored.
		CloudAgentClient agent = CloudAgentClient.DISCONNECTED;
		try {
			// short-timeout client used only to query the agent version
			AgentManagementService mgmtService = EdtWarningProxy.newInstance(AgentManagementClientFactory.create(pieces[0], port, 5000, secured));
			// The version call checks that the agent answers; its short-timeout client is closed
			// whether or not the call succeeds.
			try {
				String version = mgmtService.getVersion();
				_log.info("Added remote agent at " + name + " version: " + version);
			} finally {
				AgentManagementClientFactory.closeClient(mgmtService);
			}
			// The lasting client is created without the 5000 timeout argument.
			mgmtService = EdtWarningProxy.newInstance(AgentManagementClientFactory.create(pieces[0], port, secured));
			agent = new CloudAgentClient(mgmtService, pieces[0], port, "", secured);
		} catch (Throwable ex) {
			// Throwable is caught, so any failure, errors included, ends as a stored DISCONNECTED
			// entry instead of propagating.
			_log.warn(ex.getMessage(), ex);
		}

		lock.writeLock().lock();
		try {
			if (agent == CloudAgentClient.DISCONNECTED) {
				failedTimes.put(name, System.currentTimeMillis());
			}
			// put returns the previous entry; a replaced live client is closed, while a replaced
			// sentinel needs no close.
			CloudAgentClient removedAgent = agents.put(name, agent);
			if (removedAgent != null && removedAgent != CloudAgentClient.DISCONNECTED)
				removedAgent.close();
		} finally {
			lock.writeLock().unlock();
		}
	}

	public CloudAgentClient findAgent(String name) {
		return lookupAgent(name);
	}

	/**
	 * Walks the keys under the read lock and returns the first case-insensitive match.
	 * ConcurrentSkipListMap keeps keys sorted, so with several matches the lowest one wins, and a
	 * DISCONNECTED match gives null without trying others.
	 */
	public CloudAgentClient findAgentIgnoreCase(String name) {
		lock.readLock().lock();
		try {
			for (String realName : agents.keySet()) {
				if (realName.equalsIgnoreCase(name)) {
					return lookupAgent(realName);
				}
			}
			return null;
		} finally {
			lock.readLock().unlock();
		}
	}
}
