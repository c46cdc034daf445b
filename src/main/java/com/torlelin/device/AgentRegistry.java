/*
 * Holds one shared registry of agent management clients and connects agents on demand.
 * refreshAgent checks under a read lock whether a live client exists. If none does, connectAgent
 * probes the agent's version with a short-lived client, then builds the lasting client. It stores
 * that client, or the disconnected marker, under the write lock, and listeners are told
 * afterwards. addAgent refreshes an agent and then runs three network checks on it in parallel,
 * reporting their results.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AgentManagementService;
import com.torlelin.image.agent.cloudagent.AgentDeviceRecord;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.torlelin.logging.LoggerFactory;
import com.torlelin.utils.EdtWarningProxy;
import com.torlelin.utils.NoOpProgressMonitor;
import com.torlelin.utils.NumberUtils;
import com.torlelin.utils.ProgressReporter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/**
 * Singleton registry of remote agents keyed "host:port". Failed connections are stored as
 * CloudAgentClient.DISCONNECTED and returned as null by lookups.
 */
public class AgentRegistry {

	private static Logger log = LoggerFactory.getLogger(AgentRegistry.class);

	/**
	 * Connection errors are only logged. If no live agent exists afterwards, the default message
	 * is returned.
	 */
	public String addAgent(AgentDeviceRecord deviceDescriptor, final ProgressReporter message) {
		String hostname = deviceDescriptor.getAgentName();
		try {
			boolean secured = deviceDescriptor.getDevice().isSecured();
			getInstance().refreshAgent(hostname, secured);
		} catch (Exception e) {
			log.error("Cannot add remote agent: " + hostname, e);
		}

		ProgressReporter messageInUse;
		if (message == null) {
			messageInUse = NoOpProgressMonitor.getInstance();
		} else {
			messageInUse = message;
		}
		// The progress range 0 to 4 is shared by the three checks, which all get the same
		// reporter.
		messageInUse.setMinMaxBounds(0, 4);

		String result = "Could not check network properties.";
		final CloudAgentClient agent = getAgent(hostname);
		if (agent != null) {
			NetworkPropertyCheck ping = new NetworkPropertyCheck(agent, 0, messageInUse);
			NetworkPropertyCheck dns = new NetworkPropertyCheck(agent, 1, messageInUse);
			NetworkPropertyCheck internet = new NetworkPropertyCheck(agent, 2, messageInUse);

			ping.start();
			dns.start();
			internet.start();
			try {
				ping.join();
				dns.join();
				internet.join();
			} catch (InterruptedException ignore) {
				// The interrupt is passed on by restoring the flag, and the default message is
				// returned.
				Thread.currentThread().interrupt();
				return result;
			}

			// check if operation was cancelled by the user
			if (messageInUse.isCancled()) {
				result = "Operation cancelled by user";
			} else {
				// Results are joined one per line in ping, dns, internet order.
				result = ping.getResult() + "\n" + dns.getResult() + "\n" + internet.getResult();
			}
		}

		return result;
	}

	public boolean hasMatchingCredential(String key, String deviceKey) {
		// The lookup ignores key case, and an unknown or disconnected agent never matches.
		CloudAgentClient agent = findAgentIgnoreCase(key);
		if (agent != null) {
			return NumberUtils.matchesVersion(agent.getAgentVersion(), deviceKey);
		} else {
			return false;
		}
	}

private static Logger _log = Logger.getLogger(AgentRegistry.class);

	private Map<String, CloudAgentClient> agents;
	/**
	 * Records the time of the last failed connect per key; it is written only under the write
	 * lock.
	 */
	private Map<String, Long> lastFailedAt;
	/**
	 * Copy-on-write set: it holds no duplicates, and notifying can iterate while listeners change.
	 */
	private Collection<AgentStatusListener> listeners; 
	
	/**
	 * Non-fair lock. The write lock makes storing a new client and closing the old one a single
	 * step.
	 */
	private ReadWriteLock lock = new ReentrantReadWriteLock(false);

	private AgentRegistry() {
		agents = new ConcurrentSkipListMap<String, CloudAgentClient>();
		lastFailedAt = new HashMap<String, Long>();
		listeners = new CopyOnWriteArraySet<AgentStatusListener>();
	}
	
	
	/**
	 * Created eagerly when the class loads.
	 */
	private static AgentRegistry instance = new AgentRegistry();
	
	public static AgentRegistry getInstance() {
		return instance;
	}

	public void refreshAgent(final String agentName, boolean secured) {
		lock.readLock().lock();
		try {
			final CloudAgentClient agent = agents.get(agentName);
			// A live client means nothing to do. A missing or disconnected entry is retried on
			// every call, and the connect runs outside the lock.
			if (agent != null && agent != CloudAgentClient.DISCONNECTED) {
				return;
			}
		} finally {
			lock.readLock().unlock();
		}
		
		connectAgent(agentName, secured);
		// Listeners also hear about failures, receiving null as the client.
		notifyListeners(agentName, getAgent(agentName));
	}
	
	private CloudAgentClient getAgent(final String agentName) {
		final CloudAgentClient agent = agents.get(agentName);
		return (agent == CloudAgentClient.DISCONNECTED ? null : agent);
	}
	
	private void notifyListeners(final String agentName, final CloudAgentClient agent) {
		for (final AgentStatusListener listener : listeners) {
			listener.onAgentChanged(agentName, agent);
		}
	}
	
	private void connectAgent(final String agentKey, boolean secured) {
		final String[] split = agentKey.split(":");
		if (split.length != 2) {
			throw new IllegalArgumentException("The device host machine must be specified in form of <hostname/ip>:<port>");
		}
		
		int port;
		try {
			port = Integer.parseInt(split[1]);
		} catch (final NumberFormatException e) {
			throw new IllegalArgumentException("Could not parse port " + split[1]);
		}
		
		CloudAgentClient registeredAgent = CloudAgentClient.DISCONNECTED;
		try {
			// A probe client, created with 5000 as an extra factory argument, must answer
			// getVersion before the lasting client is made. The probe is closed even if that call
			// fails.
			AgentManagementService version = EdtWarningProxy.newInstance(AgentManagementClientFactory.
					create(split[0], port, 5000, secured));
			try {
				String versionNumber = version.getVersion();
				_log.info("Added remote agent at " + agentKey + " version: " + versionNumber);
			} finally {
				AgentManagementClientFactory.closeClient(version);
			}
			
			AgentManagementService service = EdtWarningProxy.newInstance(AgentManagementClientFactory.
					create(split[0], port, secured));
			
			registeredAgent = new CloudAgentClient(service, split[0], port, "", secured);
		}
		catch (final Throwable t) {
			_log.warn(t.getMessage(), t);
		}
		lock.writeLock().lock();
		try {
			if (registeredAgent == CloudAgentClient.DISCONNECTED) {
				lastFailedAt.put(agentKey, System.currentTimeMillis());
			}
			// Replacing an entry closes the previous live client; the marker itself is never
			// closed.
			final CloudAgentClient old = agents.put(agentKey, registeredAgent);
			if (old != null && old != CloudAgentClient.DISCONNECTED) {
				old.close();
			}
		}
		finally {
			lock.writeLock().unlock();
		}
	}

	public CloudAgentClient findAgent(String agentKey) {
		return getAgent(agentKey);
	}
	
	public CloudAgentClient findAgentIgnoreCase(String agentKey) {
		lock.readLock().lock();
		try {
			// Linear scan in which the first key equal ignoring case wins; for example "Host:80"
			// finds "host:80".
			for (String key : agents.keySet()) {
				if (key.equalsIgnoreCase(agentKey)) {
					return getAgent(key);
				}
			}
			return null;
		} finally {
			lock.readLock().unlock();
		}
	}
	
	
}
