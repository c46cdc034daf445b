/*
 * Keeps one shared registry of remote cloud agents keyed by their host:port text. Construction
 * queues a task that connects each configured address and then starts a daemon thread. Every 30
 * seconds that thread refreshes live connections, reports connect and disconnect flips to
 * listeners, and queues reconnects for failures older than five minutes. A failed connect is
 * stored as AgentConnection.EMPTY with a failure time, and getAgent reports such entries as null.
 * removeAgent also writes the remaining configured addresses to the cloudagent.list property.
 */
package com.torlelin.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AgentManagementService;
import com.torlelin.image.agent.cloud.AgentConnection;
import com.torlelin.image.agent.cloud.CloudAgentList;
import com.torlelin.image.agent.cloud.CloudDevice;
import com.torlelin.logging.LoggerFactory2;
import com.torlelin.utils.Callback;
import com.torlelin.utils.NoOpProgressMonitor;
import com.torlelin.utils.NamedThreadFactory;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.appconfig.AppConfiguration;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class RemoteDeviceManager {

  private static Logger log = LoggerFactory2
      .getLogger(RemoteDeviceManager.class);


  /**
   * 300000 ms: the least time after a failed connect before the monitor queues a retry.
   */
  private static long agentTimeoutMillis = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
  static Logger _log = Logger.getLogger(RemoteDeviceManager.class);

  CloudAgentList agentConfig;

  private ExecutorService executor = Executors
		  .newCachedThreadPool(new NamedThreadFactory("RemoteDevicesLogicWorker"));
  
  /**
   * A ConcurrentSkipListMap, so getAgent can read it without the lock and scans go in sorted
   * address order.
   */
  private Map<String, AgentConnection> agentsByHost;

  /**
   * A plain HashMap, so it is only read or written while the lock is held.
   */
  private Map<String, Long> lastFailedAttempt;

  /**
   * Copy-on-write, so notification loops iterate a snapshot while listeners are added or removed.
   */
  private Collection<CloudAgentListener> listeners = new CopyOnWriteArraySet<>();

  ReadWriteLock lock = new ReentrantReadWriteLock(false);

  

  /**
   * Registers the agent named by cloudDevice.userName, runs three ChannelBandwidthThread
   * measurements with modes 0, 1 and 2 in parallel, and returns their results one per line. A null
   * callback becomes the no-op monitor. A failed add is only logged, so an unreachable or
   * malformed agent ends in the error text.
   */
  public final String checkNetworkProperties(
      CloudDevice cloudDevice, Callback callback) {
    String result;

    String cloudDeviceUrl = cloudDevice.userName;
    try {
      	instance.addAgent(cloudDeviceUrl);
    } catch (Exception e) {
      	log.error("Cannot add remote agent: " + cloudDeviceUrl, e);
    }

    if (callback == null) {
      callback = NoOpProgressMonitor.getInstance();
    }
    
    callback.setProgress(0, 4);
    AgentConnection con = getAgent(cloudDeviceUrl);
    if (con != null) {

      ChannelBandwidthThread best = new ChannelBandwidthThread(con, 0, callback);
      ChannelBandwidthThread normal = new ChannelBandwidthThread(con, 1, callback);
      ChannelBandwidthThread good = new ChannelBandwidthThread(con, 2, callback);

      best.start();
      normal.start();
      good.start();

      // Results are read only after all three threads finish; an interrupt restores the thread's
      // flag and returns the error text.
      try {
        best.join();
        normal.join();
        good.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return "Could not check network properties.";
      }
      if (callback.isCancelled()) {
        result = "Operation cancled by user";
      } else {
        result = best.result + "\n" + normal.result + "\n" + good.result;
      }
    } else {
      result = "Could not check network properties.";
    }
    return result;
  }

  private RemoteDeviceManager() {
    agentConfig = new CloudAgentList();
    agentsByHost = new ConcurrentSkipListMap<>();
    lastFailedAttempt = new HashMap<>();

    // Runs on the executor, so getInstance returns before any agent is contacted.
    executor.submit(new Runnable() {
      @Override
      public void run() {
        // One write lock spans all initial connects, so readers never see a partly filled map;
        // connectAgent takes the same reentrant lock again.
        lock.writeLock().lock();
        try {
          for (String a : Collections.unmodifiableSet(agentConfig.cloudAgents)) {
            try {
              connectAgent(a, false);
            } catch (Exception ex) {
              _log.warn(ex.getMessage(), ex);
            }
          }
        } finally {
          lock.writeLock().unlock();
        }

        Runnable monitorAgentsRunnable = new Runnable() {
          @Override
          public void run() {

            // Never exits; an interrupted pause just starts the next scan early.
            while (true) {
              Map<String, AgentConnection> countChanged = new HashMap<>();
              Map<String, AgentConnection> countRemoved = new HashMap<>();

              // Listeners are called only after the read lock is released. A listener that reached
              // connectAgent or removeAgent while it was held would block forever, because a read
              // lock cannot be upgraded to the write lock.
              collectStatusChanges(countChanged, countRemoved);

              for (Entry<String, AgentConnection> e : countRemoved.entrySet()) {
                _log.info("Agent at " + e.getKey() + " got disconnected");
                notifyDisconnected(e.getKey(), e.getValue());

              }
              for (Entry<String, AgentConnection> e : countChanged.entrySet()) {
                _log.info("Agent at " + e.getKey() + " got connected");
                notifyConnected(e.getKey(), e.getValue());
              }

              try {
                Thread.sleep(30_000);
              } catch (InterruptedException e) {
              }
            }

          }
        };

        Thread monitorLoop = new Thread(monitorAgentsRunnable, "Monitor Cloud Agents");
        monitorLoop.setDaemon(true);
        monitorLoop.start();
      }
    });

  }

  /**
   * For example, an address that failed at time T gets a reconnect queued on the first scan after
   * T+300000 ms, and a repeated failure stamps a new time. Live entries whose refreshVersion
   * result differs from their earlier connected flag go to countChanged when now up and to
   * countRemoved when now down.
   */
  private void collectStatusChanges(Map<String, AgentConnection> countChanged,
      Map<String, AgentConnection> countRemoved) {
    this.lock.readLock().lock();
    try {
      for (Entry<String, AgentConnection> e : agentsByHost.entrySet()) {
        AgentConnection a = e.getValue();
        final String key = e.getKey();
        if (a == AgentConnection.EMPTY) {
          // Not null: connectAgent stamps a time whenever it stores EMPTY, and removeAgent drops
          // both together.
          Long time = lastFailedAttempt.get(e.getKey());
          if (System.currentTimeMillis() - time > agentTimeoutMillis) {
            // Only queued here: connectAgent needs the write lock, so it runs after this scan
            // releases the read lock.
            executor.submit(new Runnable() {
              @Override
              public void run() {
                connectAgent(key, false);
              }
            });
          }
          continue;
        }
        boolean oldAvailable = a.connected;
        boolean newAvailable = a.refreshVersion();

        if (oldAvailable != newAvailable) {
          if (newAvailable) {
            countChanged.put(e.getKey(), a);
          } else {
            countRemoved.put(e.getKey(), a);
          }
        }
      }
    } finally {
      this.lock.readLock().unlock();
    }
  }

  /**
   * Listener exceptions are not caught here, so one throwing listener stops delivery to the rest.
   */
  void notifyDisconnected(String agentAddress, AgentConnection connection) {
    for (CloudAgentListener l : this.listeners) {
      l.onAgentDisconnected(agentAddress, connection);
    }
  }

  void notifyConnected(String agentAddress, AgentConnection connection) {
    for (CloudAgentListener l : this.listeners) {
      l.onAgentConnected(agentAddress, connection);
    }
  }

  public static RemoteDeviceManager getInstance() {
    return instance;
  }

  /**
   * Declared after the loggers and the timeout, so those are set before the constructor's task can
   * use them.
   */
  private static RemoteDeviceManager instance = new RemoteDeviceManager();

  /**
   * Listeners hear of the removal first, with the connection or null, and their failures are only
   * logged. Then the client is closed and, under the write lock, the entry, its failure time and
   * the configured address are dropped. The remaining set is stored comma-separated, so removing
   * b:2 from {a:1, b:2} stores a:1.
   */
  public final void removeAgent(String agentAddress) {
	final AgentConnection con = getAgent(agentAddress);
	final String agentToRemove = agentAddress;
	for (CloudAgentListener l : this.listeners) {
		try {
			l.onAgentRemoved(agentToRemove, con);
		} catch (Exception e) {
			_log.error("Failed to notify agent remove", e);
		}
	}
  	if (con != null) {
      try {
        AgentConnection.legacyHook();

		AgentManagementClientFactory.closeClient(con.service);
	  } catch (Exception e) {
		_log.error("Couldn't resign all devices", e);
      }
    }

    _log.info("removed remote agent at " + agentAddress);
    this.lock.writeLock().lock();
    try {
      agentsByHost.remove(agentAddress);
      lastFailedAttempt.remove(agentAddress);
      if (agentAddress != null && agentConfig.cloudAgents.contains(agentAddress.toLowerCase())) {
        agentConfig.cloudAgents.remove(agentAddress.toLowerCase());
        agentConfig._log.info("Remove cloudagent configuration: " + agentAddress);
      }
      String joined = StringUtils.join(agentConfig.cloudAgents.toArray(), ',');
      AppConfiguration.getInstance().setProperty("cloudagent.list", joined);
    } finally {
      this.lock.writeLock().unlock();
    }
  }


  /**
   * Skips addresses already configured. Otherwise it connects, configures the address even if the
   * connect failed, and notifies listeners, who get null in that case. A malformed address throws
   * IllegalArgumentException before anything is stored.
   */
  public final void addAgent(String agentAddress) {

      if (Collections.unmodifiableSet(agentConfig.cloudAgents).contains(agentAddress)) {
        return;
      }
      connectAgent(agentAddress, true);

      final String agentToRemove = agentAddress;

      final AgentConnection con = getAgent(agentAddress);

      for (CloudAgentListener l : this.listeners) {
        l.onAgentAdded(agentToRemove, con);
      }
  }

  /**
   * Returns null both for unknown addresses and for failed ones stored as EMPTY.
   */
  public AgentConnection getAgent(String agentAddress) {
    AgentConnection a = agentsByHost.get(agentAddress);
    if (a == AgentConnection.EMPTY) {
      return null;
    }
    return a;
  }

  /**
   * The write lock covers the whole attempt, network call included. For example, box:7100 gives
   * host box and port 7100, while box, a:b:7100 or box:x throw IllegalArgumentException.
   * getVersion checks that the service answers; any Throwable leaves EMPTY and records a failure
   * time.
   */
  final void connectAgent(String agentAddress, boolean addToConfig) {
    this.lock.writeLock().lock();
    try {
      String[] splitted = agentAddress.split(":");
      if (!(splitted.length == 2)) {
        throw new IllegalArgumentException(
            "The device host machine must be specified in form of <hostname/ip>:<port>");
      }
      int port;
      try {
        port = Integer.parseInt(splitted[1]);
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException("Could not parse port " + splitted[1]);
      }
      AgentConnection con = AgentConnection.EMPTY;
      try {
        AgentManagementService service = AgentManagementClientFactory.create(splitted[0], port);
        // Test the service
        String lastVersion = service.getVersion();
		_log.info("Added remote agent at " + agentAddress + " version: " + lastVersion);
        con = new AgentConnection(service, splitted[0], port);
      } catch (Throwable e) {
		  _log.warn(e.getMessage(), e);
      }

      if (con == AgentConnection.EMPTY) {
        lastFailedAttempt.put(agentAddress, System.currentTimeMillis());
      }

      AgentConnection previous = agentsByHost.put(agentAddress, con);
      // A live, distinct previous client is closed, even when a failed retry puts EMPTY over it.
      if (previous != null && previous != AgentConnection.EMPTY && previous != con) {
        try {
          AgentManagementClientFactory.closeClient(previous.service);
        } catch (Exception e) {
          _log.warn("Couldn't close previous connection to " + agentAddress, e);
        }
      }
      if (addToConfig) {
        if (agentAddress != null && !agentConfig.cloudAgents.contains(agentAddress.toLowerCase())) {
          agentConfig.cloudAgents.add(agentAddress.toLowerCase());
          agentConfig._log.info("Added cloudagent configuration: " + agentAddress);
        }
      }

    } finally {
      this.lock.writeLock().unlock();
    }
  }

  public final boolean removeListener(CloudAgentListener l) {
    return listeners.remove(l);
  }

  public final boolean addListener(CloudAgentListener l) {
    return listeners.add(l);
  }

  /**
   * Takes the first key in sorted order that starts with host and a colon, so box matches box:7100
   * but not boxa:7100. If that entry is EMPTY, the result is null even when another port of the
   * same host is live.
   */
  public final AgentConnection findAgentByHost(String host) {
    this.lock.readLock().lock();
    try {
      for (String key : this.agentsByHost.keySet()) {
        if (key.startsWith(host + ":")) {
          return this.getAgent(key);
        }
      }
    } finally {
      this.lock.readLock().unlock();
    }
    return null;

  }

  /**
   * Only remote devices change: a live agent clears the reserved flag, and a missing one just logs
   * a warning.
   */
  public final void updateReservedStatus(DeviceInfoImpl dev) {
    if (dev.isRemote()) {
      String agentAddress = dev.getAgentAddress();
      AgentConnection agent = getAgent(agentAddress);
      if (agent != null) {
        AgentConnection.isLegacyAgent();
        dev.setReserved(false);
      } else {
        _log.warn("could not update reserved status for device " + dev);
      }
    }
  }

}
