/*
 * Keeps one shared registry of remote agent clients keyed by address string, with
 * CloudAgentClient.DISCONNECTED stored for a failed connection. addAgent creates a client only
 * when no live one is stored, probing the version over a client with a long timeout before storing
 * a client with default settings, then notifies listeners; lookups hide the marker and return
 * null. A read-write lock guards the check in addAgent, the replace in createAgent and the
 * case-insensitive scan, while the map itself is concurrent. It also parses addresses and
 * versions, runs a three-part network check and releases sessions.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AgentManagementService;
import com.torlelin.image.agent.cloudagent.AgentDeviceRecord;
import com.torlelin.image.agent.cloudagent.CloudAgentClient;
import com.torlelin.logging.LoggerFactory2;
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

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

public class RemoteAgentManager {
    private static Logger log = LoggerFactory2.getLogger(RemoteAgentManager.class);

    /**
     * Socket timeout in milliseconds, four minutes, used for the version probe; AgentShellRunner
     * treats timeouts at or above it as needing their own client.
     */
    public static final int SO_TIMEOUT = 240000;

    /**
     * Splits on colons and slashes into host, port and an agent path that is empty or starts with
     * /, e.g. "h:8080/a1" gives {"h","8080","/a1"} and "h:8080" gives {"h","8080",""}. A bare host
     * fails with an index error, which createAgent turns into an IllegalArgumentException.
     */
    public static String[] splitHostAndPort(String agentHost) {
        String[] split = agentHost.split("[:/]");
        if (split.length == 2) {
            //no dir appended
            split = (String[]) ArrayUtils.add(split, "");
        } else {
            //prefix the dir with /
            split[2] = "/" + split[2];
        }
        return split;
    }

    public static double getAgentVersionNumber(CloudAgentClient agentService) {
        try {
            String version = agentService.getAgentVersion();
            // Keeps major and minor only, e.g. "11.8.3" gives 11.8; a null version, one without a
            // dot or a non-numeric part returns -1.
            return Double.valueOf(version.split("\\.")[0] + "." + version.split("\\.")[1]);
        } catch (Exception ex) {
            DeviceLog._log.warn("Can not read agent version", ex);
            return -1;
        }
    }

    /**
     * Check the network properties of a remote device
     *
     * @param record  the device record
     * @param monitor the progress monitor, may be null
     */
    public String checkNetworkProperties(final AgentDeviceRecord record, ProgressReporter monitor) {

        // Registers the agent if needed, ignoring failure, then runs three NetworkPropertyCheck
        // threads on one client and joins all of them before reading results. Without a live
        // client the default failure message is returned.
        String agentHost = record.getDevice().getAgentHost();

        try {
            getInstance().addAgent(agentHost, record.getDevice().isSecured());
        } catch (Exception ex) {
            log.error("Cannot add remote agent: " + agentHost, ex);
        }
        if (monitor == null) {
            monitor = NoOpProgressMonitor.getInstance();
        }

        monitor.setMinMaxBounds(0, 4);
        CloudAgentClient client = getAgent(agentHost);

        String result = "Could not check network properties.";
        if (client != null) {
            NetworkPropertyCheck reachabilityCheck = new NetworkPropertyCheck(client, 0, monitor);
            NetworkPropertyCheck connectionTimeCheck = new NetworkPropertyCheck(client, 1, monitor);
            NetworkPropertyCheck agentVersionCheck = new NetworkPropertyCheck(client, 2, monitor);

            reachabilityCheck.start();
            connectionTimeCheck.start();
            agentVersionCheck.start();
            // An interrupt stops the waiting early; the interrupted status is restored and the
            // default message returned.
            try {
                reachabilityCheck.join();
                connectionTimeCheck.join();
                agentVersionCheck.join();
            } catch (InterruptedException ignore) {
                Thread.currentThread().interrupt();
                return result;
            }

            // Results appear one per line in the order reachability, connection time, agent
            // version, unless the monitor was cancelled.
            if (monitor.isCancled()) {
                result = "Operation cancelled by user";
            } else {
                result = reachabilityCheck.getResult() + "\n" + connectionTimeCheck.getResult() + "\n" + agentVersionCheck.getResult();
            }
        }

        return result;
    }


    private static Logger _log = Logger.getLogger(RemoteAgentManager.class);
    /**
     * DISCONNECTED values mark failed creations and are treated as absent by getAgent.
     */
    private Map<String, CloudAgentClient> agents;
    /**
     * Time in milliseconds of the latest failed creation per address, written under the write
     * lock.
     */
    private Map<String, Long> failedAt;

    /**
     * Copy-on-write, so listeners may be added or removed while a notification loop is iterating.
     */
    private Collection<AgentEventListener> listeners;
    /**
     * Non-fair lock: readers in addAgent and findAgentIgnoreCase, writer in createAgent.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock(false);

    private RemoteAgentManager() {
        agents = new ConcurrentSkipListMap<String, CloudAgentClient>();
        failedAt = new HashMap<String, Long>();
        listeners = new CopyOnWriteArraySet<AgentEventListener>();
    }

    private static RemoteAgentManager instance;


    public static RemoteAgentManager getInstance() {
        return instance;
    }

    static {
        // Created once during class initialization; getInstance returns this same object.
        instance = new RemoteAgentManager();
    }

    /**
     * Add a remote agent
     *
     * @param agentHost the agent host name
     */
    public void addAgent(final String agentHost, boolean secured) {
        // Returns early when a live client is stored. The read lock is dropped before createAgent,
        // so two callers may both create; the later put wins and the earlier live client is
        // closed.
        lock.readLock().lock();
        try {
            CloudAgentClient agent = agents.get(agentHost);
            if (agent != null && !(agent == CloudAgentClient.DISCONNECTED)) {
                return;
            }
        } finally {
            lock.readLock().unlock();
        }
        createAgent(agentHost, secured);
        // Listeners are notified even after a failed creation, in which case they receive null.
        notifyAgentReady(agentHost, getAgent(agentHost));
    }

    public CloudAgentClient getAgent(String agentHost) {
        CloudAgentClient agentClient = agents.get(agentHost);
        // Hides the failure marker so callers see only live clients or null.
        if (agentClient == CloudAgentClient.DISCONNECTED) {
            agentClient = null;
        }
        return agentClient;

    }


    private void notifyAgentReady(String agentHost, CloudAgentClient agent) {
        for (AgentEventListener listener : listeners) {
            listener.onAgentReady(agentHost, agent);
        }
    }


    public void createAgent(String agentHost, boolean secured) {
        String[] hostWithPort;

        try {
            hostWithPort = splitHostAndPort(agentHost);
        } catch (Exception ex) {
            // Address errors surface as IllegalArgumentException before any connection is tried.
            throw new IllegalArgumentException("The device host machine must be specified in form of <hostname/ip>:<port> or <hostname/ip>:<port>/<agent-n>");
        }

        int port = 0;
        try {
            port = Integer.parseInt(hostWithPort[1]);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Could not parse port " + hostWithPort[1]);
        }

        // Any Throwable while connecting is logged and leaves this marker to be stored in place of
        // a client.
        CloudAgentClient agentClient = CloudAgentClient.DISCONNECTED;
        try {

            // The first client only reads the version and is closed in finally whether or not that
            // succeeds; the stored client is a second one made without SO_TIMEOUT.
            AgentManagementService service = EdtWarningProxy.newInstance(AgentManagementClientFactory.create(hostWithPort[0], port, hostWithPort[2], SO_TIMEOUT, secured));
            try {
                String agentVersion = service.getVersion();
                _log.info("Added remote agent at " + agentHost + " version: " + agentVersion);
            } finally {
                AgentManagementClientFactory.closeClient(service);
            }
            service = EdtWarningProxy.newInstance(AgentManagementClientFactory.create(hostWithPort[0], port, hostWithPort[2], secured));
            agentClient = new CloudAgentClient(service, hostWithPort[0], port, hostWithPort[2], secured);
        } catch (Throwable t) {
            _log.warn(t.getMessage(), t);
        }
        lock.writeLock().lock();
        try {
            if (agentClient == CloudAgentClient.DISCONNECTED) {
                failedAt.put(agentHost, System.currentTimeMillis());
            }

            // A live client being replaced is closed so only the stored one remains open.
            CloudAgentClient previous = agents.put(agentHost, agentClient);
            if (previous != null && !(previous == CloudAgentClient.DISCONNECTED)) {
                previous.close();
            }
        } finally {
            lock.writeLock().unlock();
        }
    }


    public boolean addListener(AgentEventListener listener) {
        return listeners.add(listener);
    }

    public boolean removeListener(AgentEventListener listener) {
        return listeners.remove(listener);
    }

    private void notifySessionEnded(DeviceInfoImpl session) {
        for (AgentEventListener listener : listeners) {
            listener.onSessionEnded(session);
        }
    }

    /**
     * Does nothing unless the record's agent is live; then the device is removed from the agent,
     * marked not in use, and listeners get onSessionEnded.
     */
    public void releaseSession(AgentDeviceRecord deviceRecord) {
        CloudAgentClient agent = getAgent(deviceRecord.getAgentName());

        if (agent != null) {
            DeviceInfoImpl device = deviceRecord.getDevice();
            agent.removeDevice(device);
            device.setInUse(false);

            notifySessionEnded(device);
        }

    }


    /**
     * Exact-key lookup identical to getAgent, with the failure marker returned as null.
     */
    public CloudAgentClient findAgent(String agentName) {
        return getAgent(agentName);
    }

    public CloudAgentClient findAgentIgnoreCase(String agentName) {
        lock.readLock().lock();
        try {
            // Keys iterate in ascending order, so the first key equal ignoring case wins; if that
            // entry is the failure marker the result is null.
            for (String key : agents.keySet()) {
                if (key.equalsIgnoreCase(agentName)) {
                    return getAgent(key);
                }
            }
        } finally {
            lock.readLock().unlock();
        }
        return null;
    }


    public boolean isAgentVersion(String name, String version) {
        CloudAgentClient client = findAgentIgnoreCase(name);

        // False when no live agent matches the name; otherwise NumberUtils.matchesVersion decides.
        return (client != null && NumberUtils.matchesVersion(client.getAgentVersion(), version));
    }


}
